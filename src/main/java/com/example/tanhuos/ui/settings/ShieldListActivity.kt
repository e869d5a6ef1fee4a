/*
 * Loads /radar/shield once and lists each product's title. A tap sends a PUT with that row's
 * product_id. Only after the PUT succeeds are the item at that position removed from both list and
 * names and result 1001 set, so the two lists stay aligned with the rows.
 */
package com.example.tanhuos.ui.settings

import android.os.Bundle
import android.widget.ArrayAdapter
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.PlainActivity

/**
 * The shielded products; tapping one un-shields it, and the result 1001 tells Settings to reload
 * its count.
 */
class ShieldListActivity : PlainActivity("已屏蔽商品") {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HttpHelps.get().get("/radar/shield").success {
            // The body must be a list of maps; both lists are mutable copies so that rows can be
            // removed from them.
            val list = (it as List<Map<String, Any>>).toMutableList()
            val names = list.map { p -> "${p["title"]}（取消屏蔽）" }.toMutableList()
            val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
            listView.adapter = adapter
            listView.setOnItemClickListener { _, _, position, _ ->
                HttpHelps.get().put("/radar/shield", hashMapOf("product_id" to list[position]["product_id"].toString()))
                    .success {
                        list.removeAt(position)
                        names.removeAt(position)
                        adapter.notifyDataSetChanged()
                        setResult(1001)
                    }.setLifecycle(this)
            }
        }.setLifecycle(this)
    }
}
