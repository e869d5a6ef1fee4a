/*
 * Shows the channel classes in a left list and the channels of the chosen class in a right list. A
 * tap on a class loads its channels; a tap on a channel opens RadarPreviewActivity with its radar
 * id, icon, name and description. Both requests are bound to this activity's lifecycle, so answers
 * that arrive after it is destroyed are dropped.
 */
package com.example.tanhuos.ui.channel

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.model.ChannelClassList
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.radar.RadarPreviewActivity
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * The channel classes (areas, then types) on the left, the channels of the chosen class on the
 * right; a channel opens its preview.
 */
class ChannelActivity : BaseActivity() {
    private lateinit var classView: ListView
    private lateinit var channelView: ListView
    /**
     * The list shown on the right, kept so that a tap's position indexes the same channels the
     * adapter displays. It starts empty.
     */
    private var channels = ChannelClassList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel)
        classView = findViewById(R.id.channel_class_list)
        channelView = findViewById(R.id.channel_list)
        findViewById<View>(R.id.channel_back).clickWithTrigger { finish() }

        Api.getRadarChannelClass().success { data ->
            // Each entry is (area id, type id) with one of the two set.
            val classes = data.area.map { Pair(it.id, null) } + data.type.map { Pair(null, it.id) }
            // Names follow the order of classes, areas first and types after, so a row's position
            // picks its id pair. Example: with 2 areas and 3 types, row 2 is the first type,
            // giving (null, typeId).
            classView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, (data.area + data.type).map { it.name })
            classView.setOnItemClickListener { _, _, position, _ ->
                loadChannels(classes[position].first, classes[position].second)
            }
            // The first class is loaded at once, so the right list is filled on opening.
            if (classes.isNotEmpty()) loadChannels(classes[0].first, classes[0].second)
        }.setLifecycle(this)

        channelView.setOnItemClickListener { _, _, position, _ ->
            val info = channels[position]
            startActivity(Intent(this, RadarPreviewActivity::class.java)
                .putExtra("radar_id", info.radar_id)
                .putExtra("icon", info.img_url)
                .putExtra("title", info.name)
                .putExtra("content", info.description))
        }
    }

    private fun loadChannels(areaId: Int?, typeId: Int?) {
        // Each tap starts a new request, and whichever answer arrives last fills the list.
        Api.getChannelList(areaId, typeId).success {
            channels = it
            channelView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, it.map { info -> info.name })
        }.setLifecycle(this)
    }
}
