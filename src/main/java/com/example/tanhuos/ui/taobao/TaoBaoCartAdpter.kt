/*
 * Shows a shopping cart as a RecyclerView over a list of string-keyed maps, with a single
 * placeholder row when the list is empty. getItemCount and getItemViewType both branch on the list
 * size, so an empty list gives one row of type 1 bound to the no-data layout. Each cart row reads
 * img, name, desc, price and sum from its map and sends its clicks to the registered
 * OnItemClickListener. Its minus and plus buttons change sum in place, then save the whole list as
 * JSON under the bp_cart preference key. refreshList and refrenSelecteds refill the shared lists
 * and redraw every row, and setOnItemClick must run before any click because every handler
 * dereferences onClick with !!.
 */
package com.example.tanhuos.ui.taobao

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import com.elderix.kotlin_1.HomeAdpter

/**
 * type chooses row icons, and selecteds holds selected positions as decimal strings.
 */
class TaoBaoCartAdpter(
    var type: String,
    var list: MutableList<MutableMap<String, Any>>,
    var selecteds: MutableList<String>,
    var context: Context
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null until setOnItemClick assigns it.
     */
    var onClick: OnItemClickListener? = null
    fun setOnItemClick(onClick: OnItemClickListener) {
        this.onClick = onClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            Holder(
                LayoutInflater.from(context).inflate(R.layout.taobao_cart_item_layout, parent, false)
                    .apply {
                        // Reads the position from the tag that onBindViewHolder sets, so the value
                        // stays current after rebinding; select is true for a whole-row click and
                        // false for the image, title and description clicks.
                        clickWithTrigger {
                            onClick!!.OnItemClick(this,this.tag as Int,true)
                        }
                    }
            )
        } else {
            // Placeholder row shown when the cart is empty
            HomeAdpter.Holder(
                LayoutInflater.from(context).inflate(R.layout.home_item_nodata_layout, parent, false)
            )
        }

    }

    /**
     * An empty list still reports one item so the placeholder appears, e.g. 0 entries give 1 row
     * and 3 entries give 3 rows.
     */
    override fun getItemCount(): Int {
        return if (list.size > 0) {
            list.size
        } else {
            1
        }
    }

    /**
     * Must agree with getItemCount, so that type 1 appears only for the single placeholder row and
     * that row never indexes into list.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list.size > 0) {
            0
        } else {
            1
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Read later by the row click handler set in onCreateViewHolder.
        holder.itemView.tag = position
        if (list.size > 0) {
            // Matches by position, so position 2 is selected when selecteds holds "2".
            if (selecteds.contains(position.toString())) {
                if (type == "1") {
                    holder.itemView.findViewById<ImageView>(R.id.taobao_cart_item_select)
                        .setImageResource(R.mipmap.icon_box_sel)
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.taobao_cart_item_select)
                        .setImageResource(R.mipmap.icon_box_sel)
                }
            } else {
                holder.itemView.findViewById<ImageView>(R.id.taobao_cart_item_select)
                    .setImageResource(R.mipmap.icon_box_nor)
            }
            // Each value goes through toString, so a missing key shows the text "null".
            Glide.with(context).load(list[position]["img"].toString())
                .into(holder.itemView.findViewById<PrettyImageView>(R.id.taobao_cart_item_img))

            holder.itemView.findViewById<TextView>(R.id.taobao_cart_item_title).text =
                list[position]["name"].toString()
            holder.itemView.findViewById<TextView>(R.id.taobao_cart_item_desc).text =
                list[position]["desc"].toString()
            holder.itemView.findViewById<TextView>(R.id.taobao_cart_item_price).text =
                "¥"+list[position]["price"].toString()
            holder.itemView.findViewById<TextView>(R.id.taobao_cart_item_sum).text =
                list[position]["sum"].toString()

            // The image, title and description clicks all pass the image view with select false.
            holder.itemView.findViewById<PrettyImageView>(R.id.taobao_cart_item_img).clickWithTrigger {
                onClick!!.OnItemClick(holder.itemView.findViewById<PrettyImageView>(R.id.taobao_cart_item_img), position,false)
            }
            holder.itemView.findViewById<TextView>(R.id.taobao_cart_item_title).clickWithTrigger {
                onClick!!.OnItemClick(holder.itemView.findViewById<PrettyImageView>(R.id.taobao_cart_item_img), position,false)
            }
            holder.itemView.findViewById<TextView>(R.id.taobao_cart_item_desc).clickWithTrigger {
                onClick!!.OnItemClick(holder.itemView.findViewById<PrettyImageView>(R.id.taobao_cart_item_img), position,false)
            }

            holder.itemView.findViewById<ImageView>(R.id.taobao_cart_item_delete).clickWithTrigger {
                // Parses the shown quantity and lowers it only above 1, so "2" becomes "1" but a
                // press at "1" does nothing.
                if (holder.itemView.findViewById<TextView>(R.id.taobao_cart_item_sum).text.toString().toInt() > 1) {
                    list[position]["sum"] =
                        (list[position]["sum"].toString().toInt() - 1).toString()
                    // Serializes the entire list, not just this row.
                    val listStr = Gson().toJson(list)
                    if (type == "1") {
                        PreferencesUtil.saveValue("bp_cart", listStr)
                    } else {
                        PreferencesUtil.saveValue("bp_cart", listStr)
                    }
                    // Rebinds this row so the new sum is displayed.
                    notifyItemChanged(position)
                }

            }

            holder.itemView.findViewById<ImageView>(R.id.taobao_cart_item_add).clickWithTrigger {
                // Stores sum back as a String, e.g. "3" becomes "4", so later toString().toInt()
                // calls still parse it.
                list[position]["sum"] = (list[position]["sum"].toString().toInt() + 1).toString()

                val listStr = Gson().toJson(list)
                if (type == "1") {
                    PreferencesUtil.saveValue("bp_cart", listStr)
                } else {
                    PreferencesUtil.saveValue("bp_cart", listStr)
                }
                notifyItemChanged(position)
            }
        } else {
            // type "1" picks the purple empty icon, any other type the plain one.
            if (type == "1") {
                holder.itemView.findViewById<ImageView>(R.id.nodata_view_img)
                    .setImageResource(R.mipmap.calendar_icon_empty_purple_nor)
            } else {
                holder.itemView.findViewById<ImageView>(R.id.nodata_view_img)
                    .setImageResource(R.mipmap.calendar_icon_empty_nor)
            }
            holder.itemView.findViewById<TextView>(R.id.nodata_view_desc).text = "暂未添加心仪商品"
        }
    }


    fun refrenSelecteds(aSelecteds: MutableList<String>) {
        // Copies into the existing list object instead of replacing the reference.
        this.selecteds.clear()
        this.selecteds.addAll(aSelecteds)
        notifyDataSetChanged()
    }

    /**
     * The list is refilled in place and then every row is redrawn.
     */
    fun refreshList(aList: MutableList<MutableMap<String, Any>>) {
        this.list.clear()
        this.list.addAll(aList)
        notifyDataSetChanged()
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int,select:Boolean)
    }
}
