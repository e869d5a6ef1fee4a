/*
 * Runnable posted by JdTextClick that shows a pop-up offering TAN membership; its button opens
 * BuyActivity from the activity that owns the click.
 */
package com.example.tanhuos.ui.taobao

import android.content.Intent

import com.example.tanhuos.R
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.utils.ToolUtil

internal class JdTextTipRunnable(val jdTextClick: JdTextClick) : Runnable {
    override fun run() {
        ToolUtil.showPopView(
            jdTextClick.activity,
            R.mipmap.rader_icon_tips3_nor,
            "开通TAN会员，开启更多专属特权！",
            "去开通", { jdTextClick.activity.startActivity(Intent(jdTextClick.activity, BuyActivity::class.java)) }
        )
    }
}
