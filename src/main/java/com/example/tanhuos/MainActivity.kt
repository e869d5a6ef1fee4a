/*
 * Hosts the three-tab main screen (home, radar, user) and a right-hand drawer that lists radar
 * channel groups in an expandable list. Setup runs only after the location permission request
 * returns: the tabs, the drawer and the list listeners are wired there, then channels and user
 * info are loaded. Channel picks and radar scroll state travel over the event bus; picks are
 * posted out, and scroll status and channel-list changes arrive through onMessage. Which groups
 * are expanded is stored as a JSON array of group names under "channel_expand" and is restored
 * after every channel reload.
 */
package com.example.tanhuos

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TabHost
import androidx.drawerlayout.widget.DrawerLayout
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.model.Info
import com.example.tanhuos.api.model.RadarChannelListDataItem
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.channel.ChannelActivity
import com.example.tanhuos.ui.home.HomeFragment
import com.example.tanhuos.ui.radar.RadarChannelAdapter
import com.example.tanhuos.ui.radar.RadarFragment
import com.example.tanhuos.ui.user.UserHomeActivity
import com.example.tanhuos.ui.view.FragmentTabHost
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.mj.permission.DynamicPermissionEmitter
import com.mj.permission.DynamicPermissionEntity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    private var mTabContent: FrameLayout? = null

    /**
     * The radar tab's normal icon; it is hidden whenever radar_button_icon is shown, so exactly
     * one of the two is visible.
     */
    var radar_button_icon_old: ImageView? = null

    var mDrawer: DrawerLayout? = null
    private var mLlContentMain: LinearLayout? = null
    private var mRlMenu: LinearLayout? = null
    var expand_List_view: ExpandableListView? = null
    var channelAdapter: RadarChannelAdapter? = null
    var mTabHost: FragmentTabHost? = null
    /**
     * Second icon inside the radar tab that appears while the radar list is scrolled; tapping it
     * asks the list to scroll back to top.
     */
    var radar_button_icon: ImageView? = null
    /**
     * The index of each icon must match mTabTexts and the when branches in onCreate; index 1 is
     * the radar tab.
     */
    private var mTabIcon: Array<Int> = arrayOf(
        R.mipmap.nav_icon_home_sel,
        R.mipmap.nav_icon_rader_nor,
        R.mipmap.nav_icon_user_sel
    )

    /**
     * These strings are the tab tags; initEvent compares the changed tab against "radar".
     */
    private val mTabTexts = arrayOf("home", "radar", "user")

    private var mTabImageView = ArrayList<ImageView>()

    /**
     * Last scroll state received from RADAR_SCROLL_STATUS; it is kept so returning to the radar
     * tab shows the right icon.
     */
    private var radarScroll: Boolean = false

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Everything below runs inside the result callback whatever the result map holds, so none
        // of the views or listeners exist until the permission dialog is answered.
        DynamicPermissionEmitter(this)
            .emitterPermission(object : DynamicPermissionEmitter.ApplyPermissionsCallback {
                override fun applyPermissionResult(map: MutableMap<String, DynamicPermissionEntity>) {
                    mTabHost = findViewById(R.id.tv_tab_host)
                    mTabHost?.setup(
                        this@MainActivity,
                        this@MainActivity.supportFragmentManager,
                        R.id.tabcontent
                    );
                    mTabHost?.setCurrentTab(0)

                    mDrawer = findViewById(R.id.drawer_layout)

                    // The drawer starts locked shut because tab 0 is current; only the radar tab
                    // unlocks it.
                    mDrawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    mLlContentMain = findViewById(R.id.ll_content_main)
                    mRlMenu = findViewById(R.id.rl_menu)

                    mTabIcon.forEachIndexed { index, i ->
                        val view = View.inflate(this@MainActivity, R.layout.layout_item_tab, null)

                        val tvTabText = view.findViewById<ImageView>(R.id.tv_tab_icon)
                        tvTabText.setImageResource(mTabIcon[index])
                        tvTabText.imageTintList =
                            resources.getColorStateList(R.drawable.nav_selecto_icon)

                        // Only the radar tab's layout supplies the extra scroll-to-top icon, and
                        // its plain icon is kept too so the two can be swapped.
                        if (index == 1) {
                            radar_button_icon = view.findViewById(R.id.tv_tab_icon_radar)
                            radar_button_icon_old = tvTabText
                        }

                        mTabImageView.add(tvTabText)
                        val tabSpec: TabHost.TabSpec =
                            mTabHost!!.newTabSpec(mTabTexts[index])
                                .setIndicator(view)
                        when (index) {
                            0 -> mTabHost?.addTab(tabSpec, HomeFragment::class.java, null)
                            1 -> mTabHost?.addTab(tabSpec, RadarFragment::class.java, null)
                            2 -> mTabHost?.addTab(tabSpec, UserHomeActivity::class.java, null)
                        }
                    }
                    expand_List_view = findViewById(R.id.radar_channel_list)

                    expand_List_view?.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
                        if (channelAdapter!!.dataList[groupPosition].infos[childPosition].is_show) {
                            channelAdapter?.setSelected(groupPosition, childPosition, id)

                            val allChannel =
                                channelAdapter!!.getAllChannel(groupPosition, childPosition)

                            // The full channel set for the picked child is broadcast, then the
                            // drawer closes.
                            EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL, allChannel)

                            mDrawer?.closeDrawer(Gravity.END)
                        } else {
                            ToolUtil.makeToast(this@MainActivity, "限TAN会员浏览").show()
                        }
                        // Returning true marks the click as handled.
                        return@setOnChildClickListener true
                    }

                    // The adapter is created after the click listener, but that listener reads it
                    // only on a click, by which point it is set.
                    channelAdapter = RadarChannelAdapter(this@MainActivity)
                    expand_List_view?.setAdapter(channelAdapter)

                    // Collapse and expand both rebuild the list of names from the groups expanded
                    // now and overwrite the saved value, so the stored array always mirrors the
                    // current state instead of being patched.
                    expand_List_view?.setOnGroupCollapseListener {
                        val list = ArrayList<String>()
                        channelAdapter?.dataList?.forEachIndexed { index, radarChannelListDataItem ->
                            if (expand_List_view!!.isGroupExpanded(index)) {
                                list.add(radarChannelListDataItem.channel_name)
                            }
                        }

                        PreferencesUtil.saveValue("channel_expand", Gson().toJson(list))
                    }

                    expand_List_view?.setOnGroupExpandListener {
                        val list = ArrayList<String>()
                        channelAdapter?.dataList?.forEachIndexed { index, radarChannelListDataItem ->
                            if (expand_List_view!!.isGroupExpanded(index)) {
                                list.add(radarChannelListDataItem.channel_name)
                            }
                        }

                        PreferencesUtil.saveValue("channel_expand", Gson().toJson(list))
                    }

                    initEvent()

                    getRadarChannels()

                    Api.getUserInfo()
                }

            }, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Can run more than once: from setup and again on each CHANNEL_LIST_CHANGE. Each run replaces
     * the adapter data and re-expands the saved groups.
     */
    fun getRadarChannels() {
        Api.getRadarChannelsBook()
            .success {
                // A synthetic first group with one child (id -1, shown and selected) is put at
                // index 0, so every real group moves down by one position.
                it.add(
                    0,
                    RadarChannelListDataItem(
                        "总览",
                        "",
                        listOf(
                            Info(
                                -1,
                                "",
                                "",
                                is_show = true,
                                is_select = true,
                                is_select_base = true,
                                "全部频道",
                                "-1"
                            )
                        )
                    )
                )


                channelAdapter?.setData(it)
                // When the adapter reports that the all-channels choice is active, the set for
                // position (0, 0), the synthetic child, is broadcast.
                if (channelAdapter?.isAll()!!) {
                    val allChannel = channelAdapter!!.getAllChannel(0, 0)

                    EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL, allChannel)
                }

                // Re-expand the groups whose names were saved as expanded
                val string = PreferencesUtil.getString("channel_expand", "[]")
                val jsonArray = Gson().fromJson(string, JsonArray::class.java)
                // Groups are matched by name, not index, so a saved name still finds its group
                // after reordering. For example, with saved ["B"] and groups [synthetic, A, B],
                // group 2 is expanded; a name with no match is skipped.
                jsonArray.forEach { oneGroup ->
                    for ((i, v) in it.withIndex()) {
                        if (v.channel_name == oneGroup.asString) {
                            expand_List_view?.expandGroup(i)
                        }
                    }
                }
            }
            .setLifecycle(this)
    }

    fun initEvent() {

        // Leaving the radar tab always restores the plain icon and relocks the drawer; entering it
        // shows the scroll icon only when radarScroll is true.
        mTabHost?.setOnTabChangedListener {
            if (it == "radar") {
                mDrawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                if (radarScroll) {
                    radar_button_icon?.visibility = View.VISIBLE
                    radar_button_icon_old?.visibility = View.GONE
                }
            } else {
                mDrawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                radar_button_icon?.visibility = View.GONE
                radar_button_icon_old?.visibility = View.VISIBLE
            }
        }

        // initEvent runs after the tab loop, so radar_button_icon is already found when this
        // listener is attached.
        radar_button_icon?.clickWithTrigger {
            EventBusUtils.post(EventCode.RADAR_LIST_SCROOL_TOP)
        }

        findViewById<Button>(R.id.radar_add_channel).clickWithTrigger {
            val intent = Intent(this@MainActivity, ChannelActivity::class.java)
            // Request code 1 is passed here; this activity defines no result handler.
            startActivityForResult(intent, 1)
        }
    }


    override fun onBackPressed() {
        // An open drawer takes the back press first, so back closes it before leaving the screen.
        if (mDrawer?.isDrawerOpen(Gravity.END)!!) {
            mDrawer?.closeDrawer(Gravity.END)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Returning true makes the base class register this activity, so onMessage receives events.
     */
    override fun isRegisteredEventBus(): Boolean {
        return true
    }

    /**
     * Delivered on the main thread, so views can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessage(event: EventMessage) {
        if (event.code == EventCode.CHANNEL_LIST_CHANGE) {
            getRadarChannels()
        }
        if (event.code == EventCode.RADAR_SCROLL_STATUS) {
            // The payload is cast straight to Boolean, so this event must carry a Boolean.
            radarScroll = event.data as Boolean
            if (radarScroll) {
                radar_button_icon?.visibility = View.VISIBLE
                radar_button_icon_old?.visibility = View.GONE
            } else {
                radar_button_icon?.visibility = View.GONE
                radar_button_icon_old?.visibility = View.VISIBLE
            }
        }

    }
}
