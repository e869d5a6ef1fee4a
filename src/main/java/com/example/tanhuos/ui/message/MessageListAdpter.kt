/*
 * Binds each message map to one row of message_list_item_layout and formats its creation time
 * relative to now. onCreateViewHolder installs one click handler per inflated view.
 * onBindViewHolder stores the bound position in the view's tag so that handler can report which
 * row was tapped, even after the view is recycled. A row shows an image through Glide only when
 * img_url is a non-empty string, and its description is then limited to one line. getTime turns
 * create_time strings into labels such as minutes ago, a clock time or a full date.
 */
package com.example.tanhuos.ui.message

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.floor

class MessageListAdpter(var list: List<Map<String, Any>>, var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>()  {
    class Holder(view: View) : RecyclerView.ViewHolder(view)
    interface OnItemClickListener {
        fun OnItemClick( view: View, position: Int)
    }
    /**
     * Must be set through setOnItemClick before any row is tapped, since the click handler
     * dereferences it with !!.
     */
    var onClick: OnItemClickListener? = null;
    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.message_list_item_layout, parent, false)
        v.clickWithTrigger {
            onClick!!.OnItemClick(v, v.tag as Int)
        }
        return Holder(v)
    }
    override fun getItemCount(): Int {
        return list.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.tag = position

        // Both else branches reset visibility and maxLines because a recycled view may still carry
        // the image state of a previous row.
        if (list[position]["img_url"] is String) {
            if (list[position]["img_url"].toString().isNotEmpty()) {
                holder.itemView.findViewById<ImageView>(R.id.message_list_item_img).visibility = View.VISIBLE
                Glide.with(context).load(list[position]["img_url"].toString()).into(holder.itemView.findViewById<ImageView>(R.id.message_list_item_img))
                holder.itemView.findViewById<TextView>(R.id.message_list_item_desc).maxLines = 1
            } else {
                holder.itemView.findViewById<ImageView>(R.id.message_list_item_img).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.message_list_item_desc).maxLines = 99
            }
        } else {
            holder.itemView.findViewById<ImageView>(R.id.message_list_item_img).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.message_list_item_desc).maxLines = 99
        }

        holder.itemView.findViewById<TextView>(R.id.message_list_item_title).text = list[position]["title"].toString()
        holder.itemView.findViewById<TextView>(R.id.message_list_item_time).text = getTime(list[position]["create_time"].toString())
        holder.itemView.findViewById<TextView>(R.id.message_list_item_desc).text = list[position]["body"].toString()


    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    fun getTime( timeString: String ) : String{
        try {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val now = Date()
            val timeStamp = now.getTime()
            val nowCalendar: Calendar = Calendar.getInstance()
            // Drops everything from the first dot on, such as fractional seconds, leaving the part
            // the pattern parses in the default time zone.
            val timeStampString = timeString.split('.')[0]
            val date = simpleDateFormat.parse(timeStampString)

            if (date != null) {
                // Age in whole seconds: a time 90 s ago gives 90, which reaches the minutes branch
                // as floor(90 / 60) = 1. A future time gives a negative value and lands in the
                // first branch.
                val time = (timeStamp - date.time) / 1000
                val c: Calendar = Calendar.getInstance()
                c.time = date
                if (time < 60) {
                    return "刚刚"
                } else if (time < 60 * 60) {
                    return (floor(time / 60.toDouble()).toInt()).toString() + "分钟前"
                } else if (nowCalendar.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
                    if (nowCalendar.get(Calendar.MONTH) == c.get(Calendar.MONTH)) {
                        if (nowCalendar.get(Calendar.DATE) == c.get(Calendar.DATE)) {
                            val f = SimpleDateFormat("HH:mm")
                            return f.format(date)

                        } else {
                            val f = SimpleDateFormat("MM/dd HH:mm")
                            return f.format(date)
                        }
                    } else {
                        val f = SimpleDateFormat("MM/dd HH:mm")
                        return f.format(date)
                    }
                } else {
                    val f = SimpleDateFormat("yyyy/MM/dd HH:mm")
                    return f.format(date)
                }

            }
        } catch (e: Exception) {

        }
        // Reached when parsing throws or returns null.
        return ""
    }
}
