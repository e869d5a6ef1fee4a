/*
 * Builds a JD order link from the sku id and quantity in the "dic" JSON. It shows the link with
 * the product name, option and picture, and a tap on copy puts only the link on the clipboard.
 */
package com.example.tanhuos.ui.taobao

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson

/**
 * The JD BP (buy-now) link of the chosen sku and quantity (extra dic), on the BP screen's layout;
 * copy puts just the link on the clipboard.
 */
class TaoBaoJDBPActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_b_p_single)
        setStatusBarColor()
        findViewById<RelativeLayout>(R.id.taobao_bp_single_close).clickWithTrigger { finish() }
        val dic = Gson().fromJson(intent.getStringExtra("dic"), Map::class.java)
        Glide.with(this).load(dic["img"].toString()).into(findViewById<ImageView>(R.id.taobao_bp_single_img))
        // For example, skuid "100" and sum "2" give "...wareId=100&wareNum=2&enterOrder=true". A
        // missing key is written as "null".
        val link = "https://p.m.jd.com/norder/order.action?wareId=${dic["skuid"]}&wareNum=${dic["sum"]}&enterOrder=true"
        findViewById<TextView>(R.id.taobao_bp_single_desc).text = "${dic["name"]} ${dic["desc"] ?: ""}\nBP链接：$link"
        findViewById<TextView>(R.id.taobao_bp_single_copy).clickWithTrigger {
            val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip label is empty, and the name shown above is not copied.
            cmb.setPrimaryClip(ClipData.newPlainText("", link))
            ToolUtil.makeToast(this, "复制成功").show()
        }
    }
}
