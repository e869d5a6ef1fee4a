/*
 * Turns a server-time response into the milliseconds left until a target moment, then starts the
 * header countdown with that value. The JSON body is parsed into a map, and a usable serverTime
 * becomes the reference clock; otherwise the device clock is used. The shared target in
 * millionSeconds minus that reference is shifted by the adapter's deviation text. The result goes
 * to adapter.startTimerRun along with six header views looked up in outer.itemView.
 */
package com.example.tanhuos.ui.taobao

import android.widget.LinearLayout
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.ResponseBody
import com.example.tanhuos.ui.view.TimerTextView
import com.google.gson.Gson
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * The LongRef is read only when invoke runs, so a target stored after this handler is built still
 * counts.
 */
internal class JdServerTimeHandler3 internal constructor(private val outer: StartClickCallback, private val millionSeconds: Ref.LongRef) :
    (ResponseBody) -> Unit {
    override fun invoke(it: ResponseBody) {
        // Gson reads JSON numbers as Double, which may print short like 1.7E12, so both the check
        // and the slice read the whole milliseconds.
        val httpInfo = Gson().fromJson(it.data, Map::class.java)
        // server time as whole milliseconds; its first 13 digits are milliseconds
        if ((httpInfo["serverTime"] as? Double)?.toLong().toString().length >= 13) {
            // Example: 1.700000000123E12 becomes 1700000000123, which has thirteen digits and is
            // kept whole by the slice below; a longer value keeps only its leading thirteen
            // digits.
            var wholeMillis = (httpInfo["serverTime"] as Double).toLong().toString()
            // A missing key prints "null", failing the length check, so the device clock is used.
            var longTime = wholeMillis.substring(0,13)
            // A target of 1700000005000 against that server time leaves 4877 ms; a target already
            // passed gives a negative value.
            var data = millionSeconds.element - longTime.toLong()
            // Two characters are dropped from each end of the deviation text before parsing, so
            // "提前300ms" yields 300 and shortens the wait. Text with neither marker leaves data
            // unchanged, and a non-numeric middle throws NumberFormatException.
            if(outer.adapter.deviationText.contains("提前")) {
                data-=outer.adapter.deviationText.substring(2, outer.adapter.deviationText.length-2).toLong()
            } else if(outer.adapter.deviationText.contains("延迟")) {
                data+=outer.adapter.deviationText.substring(2, outer.adapter.deviationText.length-2).toLong()
            }
            outer.adapter.startTimerRun(
                data,
                outer.itemView.element.findViewById<TimerTextView>(R.id.taobao_skip_header_down_time_text),
                outer.itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_config),
                outer.itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_down_time),
                outer.itemView.element.findViewById<TextView>(R.id.taobao_skip_header_start_task),
                outer.itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_restart),
                outer.itemView.element.findViewById<TextView>(R.id.taobao_skip_header_restart_text)
            )

        } else {
            //获取时间戳
            val now: Calendar = Calendar.getInstance()
            // This is the same arithmetic against the device clock, used when serverTime is
            // missing, is not a number or has fewer than thirteen digits.
            var data = millionSeconds.element - now.timeInMillis
            if(outer.adapter.deviationText.contains("提前")) {
                data-=outer.adapter.deviationText.substring(2, outer.adapter.deviationText.length-2).toLong()
            } else if(outer.adapter.deviationText.contains("延迟")) {
                data+=outer.adapter.deviationText.substring(2, outer.adapter.deviationText.length-2).toLong()
            }
            outer.adapter.startTimerRun(
                data,
                outer.itemView.element.findViewById<TimerTextView>(R.id.taobao_skip_header_down_time_text),
                outer.itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_config),
                outer.itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_down_time),
                outer.itemView.element.findViewById<TextView>(R.id.taobao_skip_header_start_task),
                outer.itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_restart),
                outer.itemView.element.findViewById<TextView>(R.id.taobao_skip_header_restart_text)
            )
        }
    }
}
