package com.example.tanhuos.ui.taobao

import android.os.Bundle
import android.widget.ArrayAdapter
import com.example.tanhuos.base.PlainActivity

/**
 * Shows the JD sku code (extra skuCode) read off a pasted link.
 */
class JingdongSkuCode : PlainActivity("京东商品编号") {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, listOf(intent.getStringExtra("skuCode")))
    }
}
