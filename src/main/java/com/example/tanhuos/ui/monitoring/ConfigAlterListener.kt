/*
 * Wires the custom layout of a picker held by MonitoringConfigActivity. Finish calls returnData()
 * and then dismiss() on pvNoLinkOptions, while cancel only calls dismiss(). Both do nothing while
 * pvNoLinkOptions is null.
 */
package com.example.tanhuos.ui.monitoring

import android.view.View
import android.widget.TextView
import com.bigkoo.pickerview.listener.CustomListener
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * Binds the finish and cancel buttons of the config picker's layout.
 */
class ConfigAlterListener(private val activity: MonitoringConfigActivity) : CustomListener {
    override fun customLayout(v: View) {
        v.findViewById<TextView>(R.id.tv_finish).clickWithTrigger {
            activity.pvNoLinkOptions?.returnData()
            activity.pvNoLinkOptions?.dismiss()
        }
        v.findViewById<TextView>(R.id.iv_cancel).clickWithTrigger {
            activity.pvNoLinkOptions?.dismiss()
        }
    }
}
