/*
 * Drives the timed-jump screen: a header row sets when and how to jump, and the rows below it show
 * the products to open. Header clicks change basisTime, skipTime or deviationText and then redraw
 * only row 0 with a payload, and onBindViewHolder reads those fields back. StartClickCallback
 * turns skipTime and deviationText into a delay and calls startTimerRun. That method drives
 * TimerTextView frames until the delay runs out, then opens every product's page at once through
 * SkipUtil.
 */
package com.example.tanhuos.ui.taobao

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.TimerTextView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.SkipUtil
import kotlin.jvm.internal.Ref

/**
 * Row 0 is the task header (jump time, time basis, deviation, start and restart); one row follows
 * per product. The start click is StartClickCallback, the restart click
 * RestartClickCallback; both and the server-time answers end in startTimerRun.
 */
class TaoBaoSkipAdpter(
    var type: String,
    public_time: String,
    delay_seconds: String,
    var resultArray: List<Map<String, Any>>,
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Held as "yyyy/MM/dd hh:mm" text, with a "T" allowed between date and time. When it is empty
     * the start is refused.
     */
    var skipTime = public_time
    // 0 local clock, 1 network time (Suning), 2 the platform's time (JD)
    var basisTime = 0
    // "提前"/"延迟" + milliseconds + "毫秒"
    @get:JvmName("deviationText")
    var deviationText = if (delay_seconds.isNotEmpty()) delay_seconds else "提前0毫秒"
    /**
     * Set to true by startTimerRun and back to false when the countdown reaches zero.
     */
    var isStartTimer = false
    var onClick: OnItemClickListener? = null
    private var pvOptions: OptionsPickerView<String>? = null
    private val deviationTypes = listOf("提前", "延迟")
    /**
     * 21 choices, from "0" to "1000" in steps of 50.
     */
    private val deviationValues = (0..20).map { (it * 50).toString() }

    /**
     * The property's getter has its JVM name changed, so this method does not clash with it.
     */
    fun getDeviationText() = deviationText

    fun setOnItemClick(onClick: OnItemClickListener) {
        this.onClick = onClick
    }

    // With a payload the header keeps its holder, so a running countdown stays on screen.
    fun refreshSkipTime(time: String) {
        skipTime = time
        notifyItemChanged(0, 0)
    }

    /** Shows again whether the app may draw over other apps (changed in the system settings). */
    fun refreshPermissions() {
        notifyItemChanged(0, 0)
    }

    /**
     * The header plus one row per product; with no products, only the header is shown.
     */
    override fun getItemCount(): Int = 1 + resultArray.size

    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            // Product rows reuse the cart adapter's holder type.
            return TaoBaoCartAdpter.Holder(LayoutInflater.from(context).inflate(R.layout.taobao_skip_item_layout, parent, false))
        }
        // Kept in a Ref so the start and restart callbacks can look up header views when clicked.
        val itemView = Ref.ObjectRef<View>()
        itemView.element = LayoutInflater.from(context).inflate(R.layout.taobao_skip_header_layout, parent, false)
        itemView.element.findViewById<TextView>(R.id.taobao_skip_header_time).clickWithTrigger {
            onClick?.OnItemClick(it, 0)
        }
        val basis = itemView.element.findViewById<ViewGroup>(R.id.taobao_skip_header_basis)
        // The basis group needs at least three children, and child index i is the basisTime value
        // it selects.
        for (i in 0..2) {
            basis.getChildAt(i).clickWithTrigger {
                basisTime = i
                notifyItemChanged(0, 0)
            }
        }
        itemView.element.findViewById<TextView>(R.id.taobao_skip_header_deviation).clickWithTrigger {
            showDeviationDialog()
        }
        itemView.element.findViewById<TextView>(R.id.taobao_skip_header_permission).clickWithTrigger {
            // Opens the system overlay-permission screen for this app; refreshPermissions redraws
            // the status afterwards.
            context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName)))
        }
        itemView.element.findViewById<TextView>(R.id.taobao_skip_header_start_task)
            .clickWithTrigger(StartClickCallback(this, itemView))
        itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_restart)
            .clickWithTrigger(RestartClickCallback(this, itemView))
        return TaoBaoCartAdpter.Holder(itemView.element)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (position == 0) {
            view.findViewById<TextView>(R.id.taobao_skip_header_time).text =
                "跳转时间：" + if (skipTime.isEmpty()) "请设置" else skipTime
            val basis = view.findViewById<ViewGroup>(R.id.taobao_skip_header_basis)
            for (i in 0..2) {
                val text = basis.getChildAt(i) as TextView
                text.setTextColor(context.getColor(if (i == basisTime) R.color.RealWhiteColor else R.color.BlackColor))
                text.setBackgroundResource(if (i == basisTime) R.drawable.shape_red_22dp else R.drawable.border_18_radio_border)
            }
            view.findViewById<TextView>(R.id.taobao_skip_header_deviation).text = "时间修正：$deviationText"
            view.findViewById<TextView>(R.id.taobao_skip_header_permission).text =
                "悬浮窗权限：" + if (Settings.canDrawOverlays(context)) "已开启" else "未开启"
        } else {
            // Offset by one because position 0 is the header.
            val item = resultArray[position - 1]
            Glide.with(context).load(item["img"].toString()).into(view.findViewById<ImageView>(R.id.taobao_skip_item_img))
            view.findViewById<TextView>(R.id.taobao_skip_item_title).text = item["name"].toString()
            view.findViewById<TextView>(R.id.taobao_skip_item_desc).text = (item["desc"] ?: "").toString()
            // For example, price "9.9" and sum "2" show "¥9.9  x2".
            view.findViewById<TextView>(R.id.taobao_skip_item_price).text = "¥" + item["price"] + "  x" + item["sum"]
        }
    }

    private fun showDeviationDialog() {
        // Built once and reused; the options and selection are set again before every show.
        if (pvOptions == null) {
            pvOptions = OptionsPickerBuilder(context) { o1, o2, _, _ ->
                deviationText = deviationTypes[o1] + deviationValues[o2] + "毫秒"
                PreferencesUtil.saveValue(PreferencesUtil.DEVIATIONTIME, deviationText)
                notifyItemChanged(0, 0)
            }.setLayoutRes(R.layout.pickerview_taobao_brand_options) {
                it.findViewById<TextView>(R.id.tv_finish).clickWithTrigger {
                    // returnData passes the current wheel positions to the listener above, which
                    // stores the text.
                    pvOptions?.returnData()
                    pvOptions?.dismiss()
                }
                it.findViewById<TextView>(R.id.iv_cancel).clickWithTrigger {
                    pvOptions?.dismiss()
                }
            }.build<String>()
        }
        pvOptions?.setNPicker(deviationTypes, deviationValues, listOf<String>())
        // Preselects the stored value. A value outside the 50 ms steps, such as "提前30毫秒", starts
        // the second wheel at 0.
        pvOptions?.setSelectOptions(if (deviationText.startsWith("延迟")) 1 else 0,
            deviationValues.indexOf(deviationText.substring(2, deviationText.length - 2)).coerceAtLeast(0), 0)
        pvOptions?.show()
    }

    /**
     * Counts down `time` milliseconds on textTimer with the header in its running state; at zero
     * the products' pages open.
     */
    fun startTimerRun(time: Long, textTimer: TimerTextView, linConfig: LinearLayout, linTime: LinearLayout,
                      textStart: TextView, linReStart: LinearLayout, textReStart: TextView) {
        isStartTimer = true
        linConfig.visibility = View.INVISIBLE
        linTime.visibility = View.VISIBLE
        textStart.visibility = View.INVISIBLE
        linReStart.visibility = View.VISIBLE
        textReStart.text = "重置跳转"
        // The end is fixed once, so each frame measures against the wall clock instead of counting
        // frames. A zero or negative time ends on the first frame.
        val end = System.currentTimeMillis() + time
        textTimer.setFrameListener {
            val left = end - System.currentTimeMillis()
            if (left <= 0) {
                isStartTimer = false
                textTimer.setStartAnimation(false)
                textTimer.text = "00:00:00.0"
                textReStart.text = "已跳转，重置"
                // Type "3" builds JD links from "skuid"; other types open Taobao item pages by
                // "itemid".
                SkipUtil.skip("3", resultArray.map {
                    if (type == "3") SkipUtil.getJingdongLink(it["skuid"].toString())
                    else "taobao://item.taobao.com/item.htm?id=" + it["itemid"]
                }, context)
            } else {
                // For example, left = 3,723,456 ms gives 1 hour, 62 % 60 = 2 minutes, 3723 % 60 =
                // 3 seconds and 456 / 100 = 4 tenths, so the text is "01:02:03.4".
                textTimer.text = String.format("%02d:%02d:%02d.%d", left / 3600000, left / 60000 % 60, left / 1000 % 60, left % 1000 / 100)
            }
        }
        // Started only after the frame listener is attached.
        textTimer.setStartAnimation(true)
    }

    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int)
    }
}
