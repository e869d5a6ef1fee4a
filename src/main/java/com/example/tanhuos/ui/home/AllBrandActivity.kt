/*
 * Lists the tide publish plan under the title 全部潮牌. Each row shows the brand over its year, season
 * and week run together. A tap opens BrandWeekActivity with the brand's image, name, brand id and
 * shell id, sent as a JSON string in the "brandInfo" extra.
 */
package com.example.tanhuos.ui.home

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.PlainActivity
import com.google.gson.Gson

/**
 * Every entry of the tide publish plan, with the texts of its home row; a tap opens the brand as the
 * home row does.
 */
class AllBrandActivity : PlainActivity("全部潮牌") {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HttpHelps.get().get("/calendar/tide_publish_plan").success {
            // The data must be a map holding the list under "tide_publish_plan"; any other shape
            // throws on the cast.
            val tideList = (it as Map<String, Any>)["tide_publish_plan"] as List<Map<String, Any>>
            listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                tideList.map { data -> "${data["brand"]}\n${data["year"]}${data["season"]}${data["week"]}" })
            listView.setOnItemClickListener { _, _, position, _ ->
                val data = tideList[position]
                val intent = Intent(this, BrandWeekActivity::class.java)
                // toString turns a missing key into "null" and Gson's numbers into decimals, so a
                // brand_id of 5 is sent as "5.0".
                intent.putExtra("brandInfo", Gson().toJson(mapOf("img_url" to data["brand_img_url"].toString(), "name" to data["brand"].toString(),
                    "brand_id" to data["brand_id"].toString(), "shell_id" to data["shell_id"].toString())))
                startActivity(intent)
            }
        }.setLifecycle(this)
    }
}
