package com.example.tanhuos.ui.user

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.youth.banner.adapter.BannerAdapter

/**
 * The members banner: one page per /user/customize entry, showing the title in its JSON "value".
 * The banner is typed by JsonArray, so each entry becomes a page holding it.
 */
class TextBannerAdapter(list: ArrayList<JsonElement>) :
    BannerAdapter<JsonArray, TextBannerAdapter.Holder>(list.map { JsonArray().apply { add(it) } }) {
    class Holder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): Holder {
        val textView = TextView(parent.context)
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        textView.gravity = Gravity.CENTER_VERTICAL
        return Holder(textView)
    }

    override fun onBindView(holder: Holder, data: JsonArray, position: Int, size: Int) {
        holder.textView.text = data.joinToString("  ") {
            JsonParser.parseString(it.asJsonObject["value"].asString).asJsonObject["title"].asString
        }
    }
}
