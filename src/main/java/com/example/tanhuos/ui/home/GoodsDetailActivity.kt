/*
 * Shows the goods code passed in the "goods_code" extra as the only row of a plain list titled
 * 商品详情.
 */
package com.example.tanhuos.ui.home

import android.os.Bundle
import android.widget.ArrayAdapter
import com.example.tanhuos.base.PlainActivity

class GoodsDetailActivity : PlainActivity("商品详情") {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, listOf(intent.getStringExtra("goods_code")))
    }
}
