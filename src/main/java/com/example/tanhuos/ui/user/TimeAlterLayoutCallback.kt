package com.example.tanhuos.ui.user

import android.view.View
import android.widget.TextView
import com.bigkoo.pickerview.listener.CustomListener
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * Wires the buttons of the do-not-disturb time picker: finish applies the chosen range, cancel
 * closes it.
 */
internal class TimeAlterLayoutCallback(private val fragment: UserHomeActivity) : CustomListener {
    override fun customLayout(v: View) {
        v.findViewById<TextView>(R.id.tv_finish).clickWithTrigger {
            fragment.pvNoLinkOptions?.returnData()
            fragment.pvNoLinkOptions?.dismiss()
        }
        v.findViewById<TextView>(R.id.iv_cancel).clickWithTrigger {
            fragment.pvNoLinkOptions?.dismiss()
        }
    }
}
