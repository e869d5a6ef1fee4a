package com.example.tanhuos.ui.radar

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.model.Info
import com.example.tanhuos.api.model.RadarChannelListData
import com.example.tanhuos.api.model.RadarChannelListDataItem
import com.example.tanhuos.utils.ToolUtil

/**
 * The drawer's channel groups and their channels. Group 0 is MainActivity's "总览" group whose one
 * child stands for all channels; the selected channel is the one whose is_select is set.
 */
class RadarChannelAdapter(private val context: Context) : BaseExpandableListAdapter() {
    var dataList = arrayListOf<RadarChannelListDataItem>()

    /**
     * The selection survives a reload: the channel selected before stays selected when it is
     * still listed, otherwise all channels are.
     */
    fun setData(data: RadarChannelListData) {
        val old = dataList.flatMap { it.infos }.firstOrNull { it.is_select }?.radar_id
        dataList = ArrayList(data)
        val infos = dataList.flatMap { it.infos }
        val keep = dataList.drop(1).flatMap { it.infos }.any { it.radar_id == old && it.is_show }
        infos.forEach { it.is_select = keep && it.radar_id == old }
        if (!keep) dataList[0].infos[0].is_select = true
        notifyDataSetChanged()
    }

    fun setSelected(groupPosition: Int, childPosition: Int, id: Long) {
        dataList.forEach { group -> group.infos.forEach { it.is_select = false } }
        dataList[groupPosition].infos[childPosition].is_select = true
        notifyDataSetChanged()
    }

    fun isAll(): Boolean = dataList.isEmpty() || dataList[0].infos[0].is_select

    /**
     * For the overview entry, one [radar_id] per channel that may be shown; for any other
     * channel, its [radar_id, name].
     */
    fun getAllChannel(groupPosition: Int, childPosition: Int): ArrayList<ArrayList<String>> {
        if (groupPosition == 0) {
            return ArrayList(dataList.drop(1).flatMap { it.infos }.filter { it.is_show }.map { arrayListOf(it.radar_id) })
        }
        val info = dataList[groupPosition].infos[childPosition]
        return arrayListOf(arrayListOf(info.radar_id, info.name))
    }

    override fun getGroupCount() = dataList.size
    override fun getChildrenCount(groupPosition: Int) = dataList[groupPosition].infos.size
    override fun getGroup(groupPosition: Int): Any = dataList[groupPosition]
    override fun getChild(groupPosition: Int, childPosition: Int): Info = dataList[groupPosition].infos[childPosition]
    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()
    override fun hasStableIds() = false
    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    private fun textView(convertView: View?, left: Double) = (convertView as? TextView ?: TextView(context)).apply {
        val padding = ToolUtil.dip2px(context, 12.0)
        setPadding(ToolUtil.dip2px(context, left), padding, padding, padding)
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View =
        textView(convertView, 36.0).apply {
            text = dataList[groupPosition].channel_name
            setTextColor(Color.BLACK)
        }

    // The selected channel is red, channels limited to members are grey.
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View =
        textView(convertView, 48.0).apply {
            val info = getChild(groupPosition, childPosition)
            text = info.name
            setTextColor(when {
                info.is_select -> context.resources.getColor(R.color.RedColor)
                info.is_show -> Color.DKGRAY
                else -> Color.LTGRAY
            })
        }
}
