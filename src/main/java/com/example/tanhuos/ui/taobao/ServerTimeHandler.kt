/*
 * Turns a server time response into a countdown length and passes it, with six header views, to
 * the adapter's timer. Gson parses the response's data string into a map. If its currentTime has
 * at least 13 digits, it is taken as the server's current millisecond; otherwise the device clock
 * is used. The result is the target in millionSeconds minus that time, shifted by the adapter's
 * deviation text.
 */
package com.example.tanhuos.ui.taobao

import android.view.View
import com.example.tanhuos.R
import com.example.tanhuos.api.ResponseBody
import com.google.gson.Gson
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are read only when invoke runs, so values set on them after construction are the
 * ones used.
 */
internal class ServerTimeHandler(
    private val adapter: TaoBaoSkipAdpter,
    private val itemView: Ref.ObjectRef<View>,
    private val millionSeconds: Ref.LongRef
) : (ResponseBody) -> Unit {
    override fun invoke(data: ResponseBody) {
        val httpInfo: Map<String, Any?> =
            Gson().fromJson(data.data, MutableMap::class.java) as Map<String, Any?>

        // Gson yields JSON numbers in a Map as Double, so a missing or non-numeric currentTime
        // makes this cast throw.
        val currentTime = (httpInfo["currentTime"] as Double).toLong()
        //长度是十三位，是标准时间戳
        if (currentTime.toString().length >= 13) {
            // Keeps the first 13 digits. For example, a currentTime of 1700000000000 with a target
            // of 1700000005000 gives 5000 milliseconds left.
            val serverTestString = (httpInfo["currentTime"] as Double).toLong().toString().substring(0, 13)
            var serverTime = millionSeconds.element - serverTestString.toLong()
            //当前时间网络时间的偏差值
            if (adapter.getDeviationText().contains("提前")) {
                val text = adapter.getDeviationText().substring(2, adapter.getDeviationText().length - 2)
                serverTime -= text.toLong()
            } else if (adapter.getDeviationText().contains("延迟")) {
                // For 延迟 the same number is added instead, so 5000 becomes 5200.
                val text = adapter.getDeviationText().substring(2, adapter.getDeviationText().length - 2)
                serverTime += text.toLong()
            } else {
                serverTime = millionSeconds.element - serverTestString.toLong()
            }
            adapter.startTimerRun(
                serverTime,
                itemView.element.findViewById(R.id.taobao_skip_header_down_time_text),
                itemView.element.findViewById(R.id.taobao_skip_header_config),
                itemView.element.findViewById(R.id.taobao_skip_header_down_time),
                itemView.element.findViewById(R.id.taobao_skip_header_start_task),
                itemView.element.findViewById(R.id.taobao_skip_header_restart),
                itemView.element.findViewById(R.id.taobao_skip_header_restart_text)
            )
        } else {
            //获取系统当前毫秒数
            val currentTimeMillis = Calendar.getInstance().timeInMillis
            // This is the fallback when currentTime has fewer than 13 digits: the device clock
            // stands in for the server time, with the same deviation rules.
            var serverTime: Long = 0
            if (adapter.getDeviationText().contains("提前")) {
                val text: String = adapter.getDeviationText().substring(2, adapter.getDeviationText().length - 2)
                serverTime = millionSeconds.element - currentTimeMillis - text.toLong()
            } else if (adapter.getDeviationText().contains("延迟")) {
                val text: String = adapter.getDeviationText().substring(2, adapter.getDeviationText().length - 2)
                serverTime = millionSeconds.element - currentTimeMillis + text.toLong()
            } else {
                serverTime = millionSeconds.element - currentTimeMillis
            }
            adapter.startTimerRun(
                serverTime,
                itemView.element.findViewById(R.id.taobao_skip_header_down_time_text),
                itemView.element.findViewById(R.id.taobao_skip_header_config),
                itemView.element.findViewById(R.id.taobao_skip_header_down_time),
                itemView.element.findViewById(R.id.taobao_skip_header_start_task),
                itemView.element.findViewById(R.id.taobao_skip_header_restart),
                itemView.element.findViewById(R.id.taobao_skip_header_restart_text)
            )
        }
    }

}
