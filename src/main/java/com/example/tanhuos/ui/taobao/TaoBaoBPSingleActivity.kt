/*
 * Shows a BP link for one item and lets the user copy it. The "type" extra picks the platform: "1"
 * gives the Taobao logo and cart URL, and any other value gives the Tmall logo and order URL. The
 * "info" extra is JSON read into a map whose itemid, skuid and sum entries fill the URL. The copy
 * button trims the displayed text and puts the result on the clipboard.
 */
package com.example.tanhuos.ui.taobao

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson

class TaoBaoBPSingleActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_b_p_single)
        setStatusBarColor()

        findViewById<RelativeLayout>(R.id.taobao_bp_single_close).clickWithTrigger {
            finish()
        }

        val image = findViewById<ImageView>(R.id.taobao_bp_single_img)
        // Kotlin's equals on a nullable String returns false for null, so a missing type falls
        // through to the Tmall branch.
        if (intent.getStringExtra("type").equals("1"))
            image.setImageResource(R.mipmap.icon_logo_taobao_nor)
        else
            image.setImageResource(R.mipmap.icon_logo_tmall_nor)

        val desc = findViewById<TextView>(R.id.taobao_bp_single_desc)
        val info = intent.getStringExtra("info")
        val mapInfo = Gson().fromJson(info, Map::class.java) as Map<String, Any>
        var text = ""
        if (intent.getStringExtra("type").equals("1")) {//淘宝
            text = "      BP链接：https://h5.m.taobao.com/cart/order.html?itemId=${mapInfo["itemid"]}&item_num_id=${mapInfo["itemid"]}&_input_charset=utf-8&buyNow=true&v=0&skuId=${mapInfo["skuid"]}&quantity=${mapInfo["sum"]}"
        } else {//天猫
            text = "      BP链接：https://buy.m.tmall.com/order/confirmOrderWap.htm?itemId=${mapInfo["itemid"]}&skuId=${mapInfo["skuid"]}&quantity=${mapInfo["sum"]}&buyNow=true&_input_charset=utf-8&x-itemid=${mapInfo["itemid"]}"
        }
        desc.text = text

        findViewById<TextView>(R.id.taobao_bp_single_copy).clickWithTrigger {
            val cmb =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // copy only the link, without the leading label
            cmb.setPrimaryClip(ClipData.newPlainText("", text.substring(11,text.length)))

            ToolUtil.makeToast(this@TaoBaoBPSingleActivity,"复制成功").show()
        }
    }

    /**
     * Setting the transition right after super.finish makes closing through finish, as the close
     * button does, exit with the bottom_out animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.bottom_silent, R.anim.bottom_out)
    }

}
