/*
 * Fetches /user/message once on creation and fills PlainActivity's list view with one row per
 * group, showing its name and unread count. Tapping a row opens MessageListActivity. The tapped
 * group's name goes as the extra title, and its list, turned back into JSON by Gson, goes as
 * messageList.
 */
package com.example.tanhuos.ui.message

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.PlainActivity
import com.google.gson.Gson

/**
 * The message groups of /user/message with their unread counts; a group opens its list.
 */
class MessageRootActivity : PlainActivity("消息中心") {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HttpHelps.get().get("/user/message").success {
            // The body must be a map whose data is a list of maps; any other shape throws a
            // ClassCastException here.
            val groups = (it as Map<String, Any>)["data"] as List<Map<String, Any>>
            // Gson reads JSON numbers as Double, so unread is cast to Double and truncated, e.g.
            // 3.0 shows as 3.
            listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                groups.map { g -> "${g["name"]}  未读 ${(g["unread"] as Double).toInt()}" })
            // The listener captures groups, so position indexes the same order as the rows built
            // above.
            listView.setOnItemClickListener { _, _, position, _ ->
                val intent = Intent(this, MessageListActivity::class.java)
                intent.putExtra("title", groups[position]["name"].toString())
                intent.putExtra("messageList", Gson().toJson(groups[position]["list"]))
                startActivity(intent)
            }
        }.setLifecycle(this)
    }
}
