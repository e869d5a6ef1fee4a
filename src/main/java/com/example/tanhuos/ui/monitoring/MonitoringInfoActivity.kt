/*
 * Loads an item from /taobao/item using the itemId and type extras and shows its name, price and
 * image. It adds one check box per sku, with only the first one checked. A quantity counter starts
 * from the layout's text and never drops below 1. The next button collects the checked skus by
 * index and starts MonitoringConfigActivity with type, itemId, info as JSON, skuids, lastVids and
 * sum. The request callback and the button share item and checks, so a tap on next before the
 * answer arrives finds item empty and shows a toast.
 */
package com.example.tanhuos.ui.monitoring

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson

/**
 * Shows the item to monitor (extras itemId, type) with its options, then opens
 * MonitoringConfigActivity with the chosen options and quantity.
 */
class MonitoringInfoActivity : BaseActivity() {
    /**
     * Stays empty until the request succeeds; next treats an empty map as not loaded.
     */
    private var item = mapOf<String, Any>()
    /**
     * Filled in the order of item's skus, so box i belongs to sku i.
     */
    private val checks = arrayListOf<CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitoring_info)
        setStatusBarColor()
        findViewById<ImageButton>(R.id.monitoring_info_back).clickWithTrigger {
            finish()
        }
        val type = intent.getStringExtra("type") ?: "1"
        val itemId = intent.getStringExtra("itemId") ?: ""
        val sum = findViewById<TextView>(R.id.monitoring_info_sum)
        findViewById<TextView>(R.id.monitoring_info_delete).clickWithTrigger {
            // Decrements only above 1, e.g. a count of 1 stays 1.
            if (sum.text.toString().toInt() > 1) sum.text = (sum.text.toString().toInt() - 1).toString()
        }
        findViewById<TextView>(R.id.monitoring_info_add).clickWithTrigger {
            sum.text = (sum.text.toString().toInt() + 1).toString()
        }
        val next = findViewById<TextView>(R.id.monitoring_info_next)
        // Type "1" gets the taobao background; any other value gets the tmall one.
        next.setBackgroundResource(if (type == "1") R.drawable.shape_taobao_22dp else R.drawable.shape_tmall_22dp)
        next.clickWithTrigger {
            // Missing skus give an empty list; filtering by index relies on checks having one box
            // per sku.
            val skus = (item["skus"] as? List<*> ?: listOf<Any>()).filterIndexed { i, _ -> checks[i].isChecked }.map { it as Map<*, *> }
            // An item with no skus passes with an empty selection; an item with skus needs at
            // least one box checked.
            if (item.isEmpty() || (checks.isNotEmpty() && skus.isEmpty())) {
                ToolUtil.makeToast(this, "请选择商品规格").show()
                return@clickWithTrigger
            }
            // desc joins the chosen sku names with a full-width comma, e.g. two skus give "A，B".
            val info = mapOf("name" to item["name"], "desc" to skus.joinToString("，") { "${it["name"]}" }, "img" to item["img"])
            val intent = Intent(this, MonitoringConfigActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("itemId", itemId)
            intent.putExtra("info", Gson().toJson(info))
            intent.putExtra("skuids", Gson().toJson(skus.map { "${it["skuId"]}" }))
            intent.putExtra("lastVids", Gson().toJson(skus.map { "${it["vid"]}" }))
            intent.putExtra("sum", sum.text.toString())
            startActivity(intent)
        }
        HttpHelps.get().get("/taobao/item", hashMapOf("itemId" to itemId, "type" to type)).success {
            @Suppress("UNCHECKED_CAST")
            item = it as Map<String, Any>
            findViewById<TextView>(R.id.monitoring_info_name).text = "${item["name"]}"
            findViewById<TextView>(R.id.monitoring_info_price).text = "¥${item["price"]}"
            Glide.with(this).load("${item["img"]}").into(findViewById<ImageView>(R.id.monitoring_info_img))
            val skuLayout = findViewById<LinearLayout>(R.id.monitoring_info_skus)
            (item["skus"] as? List<*>)?.forEachIndexed { i, sku ->
                val check = CheckBox(this)
                check.text = "${(sku as Map<*, *>)["name"]}"
                check.isChecked = i == 0
                checks.add(check)
                skuLayout.addView(check)
            }
        }.error {
            ToolUtil.makeToast(this, it.msg).show()
        }.setLifecycle(this)
    }
}
