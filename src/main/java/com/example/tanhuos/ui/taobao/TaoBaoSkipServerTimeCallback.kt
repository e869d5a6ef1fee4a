/*
 * Turns a server time response into a countdown for one header. It parses the response's data
 * string as JSON, takes serverTime when it holds at least 13 digits and otherwise falls back to
 * the device clock. It subtracts that "now" from the target in millionSeconds to get the remaining
 * milliseconds. The adapter's deviationText then shifts this delay, and adapter.startTimerRun
 * receives it together with the header views found on the current itemView.
 */
package com.example.tanhuos.ui.taobao

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.ResponseBody
import com.example.tanhuos.ui.view.TimerTextView
import com.google.gson.Gson
import java.util.Calendar
import kotlin.jvm.internal.Ref

internal class TaoBaoSkipServerTimeCallback(
    private val adapter: TaoBaoSkipAdpter,
    private val itemView: Ref.ObjectRef<View>,
    private val millionSeconds: Ref.LongRef
) :
    (ResponseBody) -> Unit {
        override fun invoke(data: ResponseBody) {
            //时间换算
            val httpInfo: Map<*, *> = Gson().fromJson(data.data,
                Map::class.java)
            // Gson reads numbers in a raw Map as Double, whose toString gives short forms like
            // "1.7E12", so the whole milliseconds are checked. A missing key gives "null", which is
            // shorter than 13, so the device clock is used.
            if ((httpInfo.get("serverTime") as? Double)?.toLong().toString().length >= 13) {
                // The whole milliseconds, kept to 13 characters.
                val longTime =
                    (httpInfo.get("serverTime") as Double).toLong().toString().substring(0, 13)
                // Remaining delay is target minus server time, e.g. 1700000010000 - 1700000000000
                // = 10000 ms; a past target gives a negative value.
                var downTime = (millionSeconds.element - (
                        longTime.toLong())
                        )
                // The numeric middle of deviationText sits between a two-character prefix and a
                // two-character suffix. The substring(2, length - 2) call takes that middle. For
                // "提前" (earlier), it is subtracted, so a middle of 200 turns 10000 into 9800. For
                // "延迟" (later), it is added instead. Text with neither word leaves the delay
                // unchanged. A middle that is not a whole number makes toLong throw.
                if (adapter.deviationText.contains("提前")) {
                    downTime =
                        downTime.minus(adapter.deviationText.substring(2, adapter.deviationText.length - 2).toLong())
                } else if (adapter.deviationText.contains("延迟")) {
                    downTime =
                        downTime.plus(adapter.deviationText.substring(2, adapter.deviationText.length - 2).toLong())
                }
                // startTimerRun gets the adjusted delay plus the countdown text, config,
                // countdown, start-task, restart and restart-text views, all looked up afresh from
                // itemView.
                adapter.startTimerRun(downTime,
                    itemView.element.findViewById<TimerTextView>(R.id.taobao_skip_header_down_time_text),
                    itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_config),
                    itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_down_time),
                    itemView.element.findViewById<TextView>(R.id.taobao_skip_header_start_task),
                    itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_restart),
                    itemView.element.findViewById<TextView>(R.id.taobao_skip_header_restart_text))
            } else {
                // Without a usable serverTime, the device's current time takes its place, so any
                // device clock error carries into the delay.
                var downTime =
                    (millionSeconds.element - (
                            Calendar.getInstance().timeInMillis
                            ))
                // The same deviationText offset applies here, so both branches shift the delay
                // identically.
                if (adapter.deviationText.contains("提前")) {
                    downTime =
                        downTime.minus(adapter.deviationText.substring(2, adapter.deviationText.length - 2).toLong())
                } else if (adapter.deviationText.contains("延迟")) {
                    downTime =
                        downTime.plus(adapter.deviationText.substring(2, adapter.deviationText.length - 2).toLong())
                }
                adapter.startTimerRun(downTime,
                    itemView.element.findViewById<TimerTextView>(R.id.taobao_skip_header_down_time_text),
                    itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_config),
                    itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_down_time),
                    itemView.element.findViewById<TextView>(R.id.taobao_skip_header_start_task),
                    itemView.element.findViewById<LinearLayout>(R.id.taobao_skip_header_restart),
                    itemView.element.findViewById<TextView>(R.id.taobao_skip_header_restart_text))
            }
        }
    }
