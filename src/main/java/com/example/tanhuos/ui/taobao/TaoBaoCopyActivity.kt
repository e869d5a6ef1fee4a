/*
 * Shows the text passed as "desc" in a one-row list. Pressing "使用" returns that text to the caller
 * with result code 1 and finishes.
 */
package com.example.tanhuos.ui.taobao

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import com.example.tanhuos.R
import com.example.tanhuos.base.PlainActivity
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * Offers the copied text (extra desc); accepting returns result code 1 with it as desc.
 */
class TaoBaoCopyActivity : PlainActivity("识别到复制的链接") {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the extra is missing, toString on null gives the text "null" instead of failing.
        val desc = intent.getCharSequenceExtra("desc").toString()
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, listOf(desc))
        val button = findViewById<Button>(R.id.plain_button)
        button.text = "使用"
        button.visibility = View.VISIBLE
        button.clickWithTrigger {
            setResult(1, Intent().putExtra("desc", desc))
            finish()
        }
    }
}
