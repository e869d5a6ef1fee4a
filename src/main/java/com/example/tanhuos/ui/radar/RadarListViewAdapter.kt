package com.example.tanhuos.ui.radar

import android.content.Context
import android.view.View
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.model.RadarListItem
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * The radar tab's rows: the preview's rows plus the shield action and, when all channels are
 * listed, each row's channel name.
 */
class RadarListViewAdapter(context: Context, val list: ArrayList<RadarListItem>) :
    RadarPreviewListViewAdapter(context, list) {
    private var shieldListener: ((String, String) -> Unit)? = null
    private var all = true

    fun setShieldListener(listener: (id: String, kol_status: String) -> Unit) {
        shieldListener = listener
    }

    /** Page "1" replaces the rows, a later page is added after them. */
    fun setData(data: ArrayList<RadarListItem>, pageNum: String) {
        if (pageNum == "1") {
            setData(data)
        } else {
            list.addAll(data)
            notifyItemRangeInserted(list.size - data.size, data.size)
        }
    }

    fun setAll(all: Boolean) {
        this.all = all
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = list[position]
        holder.mView.findViewById<TextView>(R.id.radar_his_channel).apply {
            text = item.radar_name
            visibility = if (all) View.VISIBLE else View.GONE
        }
        // A shielded product leaves the list at once.
        holder.mView.findViewById<View>(R.id.radar_his_shield).apply {
            visibility = View.VISIBLE
            clickWithTrigger {
                list.remove(item)
                notifyDataSetChanged()
                shieldListener?.invoke(item.product_id, item.kol_status)
            }
        }
    }
}
