/*
 * Binds a list of channel maps to fixed 96dp text rows. Each row has two lines: the channel name,
 * then the public time. A row keeps the same style whatever its data, so only the text changes
 * when it is rebound.
 */
package com.example.tanhuos.ui.home

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.utils.ToolUtil

/**
 * The release channels under a goods row of the followed city: one 96dp row per channel with its
 * name and its sale time.
 */
class HomeCityChannelsAdpter(var list: MutableList<Map<*, *>>, var context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The row is a bare TextView, so the holder only needs to keep it.
     */
    class Holder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val textView = TextView(context)
        textView.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, ToolUtil.dip2px(context, 96.0)
        )
        textView.setPadding(ToolUtil.dip2px(context, 12.0), ToolUtil.dip2px(context, 12.0), 0, 0)
        textView.textSize = 14f
        /**
         * Color, size and padding are set once when the view is created, since no row differs in
         * style.
         */
        textView.setTextColor(context.resources.getColor(R.color.BlackColor))
        return Holder(textView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as Holder).textView.text = "${list[position]["channel_name"]}\n${list[position]["public_time"]}"
    }

    override fun getItemCount(): Int {
        // Counts the list at call time, so a change to list shows only after the adapter is
        // notified.
        return list.size
    }
}
