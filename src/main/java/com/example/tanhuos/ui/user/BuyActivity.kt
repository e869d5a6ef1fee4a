package com.example.tanhuos.ui.user

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.example.tanhuos.R
import com.example.tanhuos.base.PlainActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil

/**
 * The membership purchase. Billing is a stand-in here: every payment answers unpaid, so the
 * membership level comes only from the server's user record.
 */
class BuyActivity : PlainActivity("开通会员") {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Button>(R.id.plain_button).apply {
            visibility = View.VISIBLE
            text = "立即支付"
            clickWithTrigger {
                ToolUtil.makeToast(this@BuyActivity, "支付未完成").show()
            }
        }
    }
}
