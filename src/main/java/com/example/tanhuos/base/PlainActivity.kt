package com.example.tanhuos.base

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * A plain screen: a back button and its title over a list (layout activity_plain), for the screens
 * that the app only starts.
 */
open class PlainActivity(private val screenTitle: String) : BaseActivity() {
    protected lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain)
        findViewById<ImageButton>(R.id.plain_back).clickWithTrigger {
            finish()
        }
        findViewById<TextView>(R.id.plain_title).text = screenTitle
        listView = findViewById(R.id.plain_list)
    }
}
