/*
 * Builds a choice dialog anchored to the bottom of the screen, one row at a time. Each setter
 * appends a TextView to one vertical list and returns the window for chaining, so the title, items
 * and cancel row appear in the order they were called. show installs that list as the dialog's
 * content and stretches the window across the bottom of the screen.
 */
package com.example.tanhuos.ui.view

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.example.tanhuos.utils.ToolUtil

/**
 * A bottom sheet of choices: an optional title, one row per item and a cancel row. Tapping an item
 * closes the sheet and runs its action; cancel only closes it.
 */
class IosBottomListWindow(private val activity: Activity) {

    private val dialog = Dialog(activity)
    private val list = LinearLayout(activity)

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        list.orientation = LinearLayout.VERTICAL
        list.setBackgroundColor(Color.WHITE)
    }

    /**
     * Every row is at least 50dp high, converted by dip2px; for example, 100 px at density 2.0.
     */
    private fun row(text: String, color: Int, sizeSp: Float): TextView {
        val view = TextView(activity)
        view.text = text
        view.setTextColor(color)
        view.textSize = sizeSp
        view.gravity = Gravity.CENTER
        view.minHeight = ToolUtil.dip2px(activity, 50.0)
        list.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return view
    }

    fun setTitle(title: String): IosBottomListWindow {
        row(title, Color.GRAY, 13f)
        return this
    }

    fun setItem(text: String, color: Int, action: () -> Unit): IosBottomListWindow {
        // The dialog closes before the action runs, so an action that opens another dialog or
        // screen does so after this one is gone.
        row(text, color, 17f).clickWithTrigger {
            dialog.dismiss()
            action()
        }
        return this
    }

    fun setCancelButton(text: String, color: Int): IosBottomListWindow {
        // clickWithTrigger ignores a second tap within 600 ms.
        row(text, color, 17f).clickWithTrigger { dialog.dismiss() }
        return this
    }

    fun show() {
        dialog.setContentView(list)
        dialog.window?.let {
            // A transparent window background leaves only the list's white showing, with no
            // default dialog frame around it.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setGravity(Gravity.BOTTOM)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
    }
}
