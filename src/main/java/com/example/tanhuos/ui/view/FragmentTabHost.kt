/*
 * Hosts fragments behind TabHost tabs. setup must run first: it supplies the tab strip if the
 * layout lacks one, stores the FragmentManager and container, and makes the host its own
 * tab-change listener. addTab records each tab's tag, fragment class and arguments. onTabChanged
 * then builds one transaction that adds or shows the chosen tab's fragment and hides the others.
 * Only after that does it pass the tab id on to the listener a caller set.
 */
package com.example.tanhuos.ui.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TabHost
import android.widget.TabWidget
import androidx.fragment.app.FragmentManager

/**
 * A TabHost whose tabs are fragments shown in the container given to setup. A fragment is added
 * the first time its tab is chosen and then only shown and hidden (onHiddenChanged), so each tab
 * keeps its state.
 */
class FragmentTabHost @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TabHost(context, attrs), TabHost.OnTabChangeListener {

    /**
     * tag doubles as the fragment's tag in the FragmentManager, which is how onTabChanged finds
     * the fragment again on later switches.
     */
    private class TabInfo(val tag: String, val clss: Class<*>, val args: Bundle?)

    private val tabs = ArrayList<TabInfo>()
    /**
     * Stays null until setup; before then onTabChanged does nothing.
     */
    private var fragmentManager: FragmentManager? = null
    private var containerId = 0
    private var onTabChangeListener: OnTabChangeListener? = null

    fun setup(context: Context, manager: FragmentManager, containerId: Int) {
        // The tab strip and TabHost's own (unused) content frame are made here when the layout
        // has none.
        if (findViewById<View>(android.R.id.tabs) == null) {
            val box = LinearLayout(context)
            box.orientation = LinearLayout.VERTICAL
            addView(box, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            val widget = TabWidget(context)
            widget.id = android.R.id.tabs
            widget.orientation = TabWidget.HORIZONTAL
            box.addView(widget, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f))
            val content = FrameLayout(context)
            content.id = android.R.id.tabcontent
            // Zero width, zero height and zero weight, so TabHost's own content frame takes no
            // space; the visible content lives in containerId.
            box.addView(content, LinearLayout.LayoutParams(0, 0, 0f))
        }
        // TabHost.setup looks up the tabs and tabcontent views, so it has to come after the
        // fallback views are added.
        super.setup()
        fragmentManager = manager
        this.containerId = containerId
        // The host registers itself with TabHost. The override below keeps a caller's listener
        // aside instead, so setting one never replaces the fragment switching.
        super.setOnTabChangedListener(this)
    }

    override fun setOnTabChangedListener(l: OnTabChangeListener?) {
        onTabChangeListener = l
    }

    fun addTab(tabSpec: TabSpec, clss: Class<*>, args: Bundle?) {
        // The content factory only returns an empty placeholder view; what the user sees is the
        // fragment.
        tabSpec.setContent { View(context) }
        // The TabInfo is recorded before super.addTab. TabHost may select the first tab at that
        // point and call onTabChanged, and the entry must already be in tabs then.
        tabs.add(TabInfo(tabSpec.tag, clss, args))
        super.addTab(tabSpec)
    }

    /**
     * Example with tabs A and B, choosing B for the first time: a visible A is hidden, and B is
     * created and added under tag "B". Choosing A later shows A and hides B.
     */
    override fun onTabChanged(tabId: String) {
        val manager = fragmentManager ?: return
        val transaction = manager.beginTransaction()
        for (tab in tabs) {
            val fragment = manager.findFragmentByTag(tab.tag)
            if (tab.tag == tabId) {
                if (fragment == null) {
                    // The default fragment factory builds the class through its public no-argument
                    // constructor.
                    val created = manager.fragmentFactory.instantiate(context.classLoader, tab.clss.name)
                    created.arguments = tab.args
                    transaction.add(containerId, created, tab.tag)
                } else {
                    transaction.show(fragment)
                }
            } else if (fragment != null && !fragment.isHidden) {
                transaction.hide(fragment)
            }
        }
        // commit only schedules the transaction, so the listener below may run before the
        // fragments have changed.
        transaction.commit()
        onTabChangeListener?.onTabChanged(tabId)
    }
}
