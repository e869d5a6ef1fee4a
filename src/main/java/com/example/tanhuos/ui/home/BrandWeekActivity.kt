package com.example.tanhuos.ui.home

import android.os.Bundle
import android.widget.ArrayAdapter
import com.example.tanhuos.base.PlainActivity
import com.google.gson.Gson

class BrandWeekActivity : PlainActivity("潮牌发售") {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // brandInfo is the JSON of the tapped tide brand: img_url, name, brand_id, shell_id.
        val brandInfo = Gson().fromJson(intent.getStringExtra("brandInfo"), Map::class.java)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, listOf(brandInfo["name"].toString()))
    }
}
