/*
 * Shows a list of messages passed in as JSON and opens a message's link in WebViewActivity, either
 * at once when a link_url extra matches a message or later when a row is tapped. onCreate reads
 * the title, messageList and link_url extras and parses the list with Gson. It may launch the web
 * view, then wires MessageListAdpter and its click listener over the same list, so row positions
 * index straight into messageList.
 */
package com.example.tanhuos.ui.message

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson

class MessageListActivity : BaseActivity() {
    private lateinit var recyclerview: RecyclerView
    private lateinit var adapter: MessageListAdpter
    private lateinit var linearLayoutManager: LinearLayoutManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_list)

        findViewById<ImageButton>(R.id.messgae_list_back).clickWithTrigger {
            finish()
        }
        findViewById<TextView>(R.id.messgae_list_title).text = intent.getStringExtra("title")
        // Gson with a raw List type yields maps keyed by JSON field name whose values keep their
        // JSON types, so link_url is a String only when the JSON holds a string there.
        val messageList = Gson().fromJson(intent.getStringExtra("messageList"), List::class.java) as List<Map<String, Any>>

        // Open the first message matching the passed-in link right away
        val linkUrl = intent.getStringExtra("link_url")
        if (linkUrl != null && linkUrl.isNotEmpty()) {
            for (m in messageList) {
                // Kotlin == on Any is equals, so the map's link_url must be string-equal to the
                // extra; the break means only the first match is opened.
                if (m["link_url"] == linkUrl) {
                    if (linkUrl.isNotEmpty()) {
                        val intent = Intent(this, WebViewActivity::class.java )
                        intent.putExtra("title", m["title"].toString())
                        intent.putExtra("url", m["link_url"].toString())
                        startActivity(intent)
                        break
                    }
                }

            }
        }

        adapter = MessageListAdpter(messageList, this)
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview = findViewById( R.id.messgae_list_recyclerView )
        recyclerview.layoutManager = linearLayoutManager
        recyclerview.adapter = adapter
        adapter.setOnItemClick(object : MessageListAdpter.OnItemClickListener {
            override fun OnItemClick(view: View, position: Int) {
                val m = messageList[position]
                // Tapping a row whose link_url is missing, null, non-string or empty does nothing.
                if (m["link_url"] is String) {
                    if (m["link_url"].toString().isNotEmpty()) {
                        val intent = Intent( this@MessageListActivity, WebViewActivity::class.java )
                        intent.putExtra("title", m["title"].toString())
                        intent.putExtra("url", m["link_url"].toString())
                        startActivity(intent)
                    }
                }
            }
        })
    }
}
