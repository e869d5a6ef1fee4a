/*
 * Lists the calendar filter's brands as plain text rows. A tap toggles the brand's id in
 * selectBrand, and selected rows are drawn red, the others black. Only the tapped row is rebound,
 * so a tap changes no other row.
 */
package com.example.tanhuos.ui.calendar

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.internal.LinkedTreeMap

/**
 * The brand filter of the calendar pop-up: a tap selects or unselects a brand; selectBrand holds
 * the brand_id of every selected brand.
 */
class CalendarBrandAdapter(var context: Context, var list: ArrayList<LinkedTreeMap<String, String>>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Ids are kept in the order they were tapped, each at most once, since tapping a selected
     * brand removes it.
     */
    var selectBrand = ArrayList<String>()

    class Holder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val textView = TextView(context)
        // Rows are 44dp high, with 20dp of left padding and 12dp of top padding.
        textView.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, ToolUtil.dip2px(context, 44.0)
        )
        textView.setPadding(ToolUtil.dip2px(context, 20.0), ToolUtil.dip2px(context, 12.0), 0, 0)
        textView.textSize = 14f
        return Holder(textView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val textView = (holder as Holder).textView
        // Every entry needs a "brand_id"; a missing one throws here.
        val brandId = list[position]["brand_id"]!!
        textView.text = list[position]["brand"]
        textView.setTextColor(context.resources.getColor(if (selectBrand.contains(brandId)) R.color.RedColor else R.color.BlackColor))
        textView.clickWithTrigger {
            // remove returns false when the id was not selected, so one call both unselects and
            // decides whether to add. Example: with selectBrand ["12"], a tap empties it and the
            // next tap adds "12" back.
            if (!selectBrand.remove(brandId)) {
                selectBrand.add(brandId)
            }
            // Rebinding the single row redraws its color from selectBrand.
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
