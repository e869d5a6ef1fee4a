/*
 * Feeds an expandable list of release dates, where each group is one entry of the CalendarData
 * list: a map whose first key is the date header and whose first value is the list of
 * CalendarItemData children. setData swaps in new content and refreshes the list. The date
 * computed at construction decides which header is styled red as today's releases. Child rows load
 * a rounded image, show price, sale count and a hot badge, and open GoodsDetailActivity on click.
 */
package com.example.tanhuos.ui.calendar

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.example.tanhuos.R
import com.example.tanhuos.api.model.CalendarData
import com.example.tanhuos.api.model.CalendarItemData
import com.example.tanhuos.ui.home.GoodsDetailActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import java.util.Calendar

class CalendarAdapter(private var context: Context) : BaseExpandableListAdapter() {
    /**
     * The adapter keeps this one instance for its whole life; setData empties and refills it
     * rather than replacing the reference.
     */
    private val listData: CalendarData = CalendarData()

    // Today's date as yyyy-MM-dd, compared against the group keys
    private var now: String = ""

    /**
     * Clearing first makes the new data replace the old instead of appending to it;
     * notifyDataSetChanged then makes the list rebuild its rows.
     */
    fun setData(data: CalendarData) {
        listData.clear()
        listData.addAll(data)

        notifyDataSetChanged()
    }

    /**
     * Runs once per adapter, so the date stays fixed until a new adapter is built. Calendar months
     * are zero-based, hence +1, and single digits are zero-padded: month index 2 becomes "03" and
     * day 7 becomes "-07".
     */
    init {
        now = ""

        val calendar = Calendar.getInstance()
        now += (calendar[Calendar.YEAR]).toString() + "-"
        now += if (calendar[Calendar.MONTH] + 1 < 10) "0" + (calendar[Calendar.MONTH] + 1)
        else (calendar[Calendar.MONTH] + 1).toString()
        now += if (calendar[Calendar.DAY_OF_MONTH] < 10) "-0" + calendar[Calendar.DAY_OF_MONTH]
        else "-" + calendar[Calendar.DAY_OF_MONTH]
    }

    /**
     * Returns the group's date key, not the map itself.
     */
    override fun getGroup(groupPosition: Int): Any {
        val map = listData[groupPosition]
        return map.keys.first()
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // Both branches below set text, colour and background, so a recycled header never keeps
        // another group's styling.
        val view =
            convertView ?: LayoutInflater.from(context).inflate(R.layout.calendar_group_item, null)
        val groupTitle = view.findViewById<TextView>(R.id.calendar_group_title)
        val map = listData[groupPosition]
        // Matches only when the key equals the yyyy-MM-dd string held in now.
        if(map.keys.first() == now) {
            groupTitle.text = "今日发售"
            groupTitle.setTextColor(context.resources.getColor(R.color.RedColor))
            groupTitle.background = context.resources.getDrawable(R.drawable.border_18_radio_red)
        } else {
            groupTitle.text = map.keys.first().toString()
            groupTitle.setTextColor(context.resources.getColor(R.color.GraryTooHeavyColor))
            groupTitle.background = context.resources.getDrawable(R.drawable.border_18_radio_border)
        }
        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        val map = listData[groupPosition]
        // first() throws if a group's map is empty.
        return map.values.first().size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        val map = listData[groupPosition]
        // The cast and !! throw if the value is not a List or the element is null.
        return (map.values.first() as List<*>)[childPosition]!!
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Concatenates digits, e.g. group 2, child 5 gives "125", which becomes 125.
        return ("1" + groupPosition + childPosition).toLong()
    }

    @SuppressLint("SetTextI18n")
    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val view =
            convertView ?: LayoutInflater.from(context).inflate(R.layout.calendar_item, null)

        val itemImg = view.findViewById<ImageView>(R.id.calendar_item_img)
        val itemTitle = view.findViewById<TextView>(R.id.calendar_item_title)
        val itemSale = view.findViewById<TextView>(R.id.calendar_item_sale)
        val itemPrice = view.findViewById<TextView>(R.id.calendar_item_price)
        val itemHot = view.findViewById<ImageView>(R.id.calendar_item_hot)

        val data = getChild(groupPosition, childPosition) as CalendarItemData

        itemImg.let {
            // The 8dp corner radius is converted to pixels for the current screen.
            val requestOptions =
                RequestOptions.bitmapTransform(RoundedCorners(ToolUtil.dip2px(context, 8.0)))
            Glide.with(context)
                .load(data.img_url)
                .apply(requestOptions)
                .into(it)
        }

        itemTitle.text = data.goods_name

        val currencyUnit = when (data.currency_unit) {
            "CNY" -> "¥"
            "USD" -> "$"
            "EUR" -> "€"
            "GBP" -> "￡"
            else -> ""
        }
        itemPrice.text = currencyUnit + data.price

        // num is a string, so toInt() throws NumberFormatException if it is not numeric.
        if(data.num.toInt() > 0) {
            itemSale.text = data.num + "条发售信息"
            itemSale.visibility = View.VISIBLE
        } else {
            itemSale.text = ""
            itemSale.visibility = View.GONE
        }

        // Only the exact string "1" shows the hot badge.
        if(data.is_hot == "1") {
            itemHot.visibility = View.VISIBLE
        } else {
            itemHot.visibility = View.GONE
        }

        // The listener is reattached on every bind, so a recycled row opens the item it currently
        // shows.
        view.clickWithTrigger {
            val intent = Intent(context, GoodsDetailActivity::class.java)
            intent.putExtra("goods_code", data.goods_code)
            context.startActivity(intent)
        }

        return view
    }

    /**
     * Children report as not selectable; taps are handled by the row's own click listener instead.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return false
    }

    override fun getGroupCount(): Int {
        return listData.size
    }

    override fun hasStableIds(): Boolean {
        return false
    }
}
