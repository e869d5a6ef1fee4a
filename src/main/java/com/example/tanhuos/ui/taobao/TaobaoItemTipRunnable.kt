/*
 * Runnable posted by TaobaoItemClick that shows a pop-up offering TAN membership; its button opens
 * BuyActivity from the activity held by that click handler.
 */
package com.example.tanhuos.ui.taobao

import android.content.Intent

import com.example.tanhuos.R
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.utils.ToolUtil

internal class TaobaoItemTipRunnable(val clickListener: TaobaoItemClick) : Runnable {
    override fun run() {
        ToolUtil.showPopView(
            clickListener.activity,
            R.mipmap.rader_icon_tips3_nor,
            "开通TAN会员，开启更多专属特权！",
            "去开通", { clickListener.activity.startActivity(Intent(clickListener.activity, BuyActivity::class.java)) }
        )
    }
}
