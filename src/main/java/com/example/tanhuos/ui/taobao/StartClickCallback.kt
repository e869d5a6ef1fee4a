/*
 * Handles a tap on the start-task control. It turns the adapter's jump time into epoch
 * milliseconds, then starts a countdown either from the device clock or after a request to one of
 * four HTTP endpoints. adapter.basisTime picks the path, and for basisTime 2 adapter.type picks
 * the endpoint. On the device-clock path the remaining time is shifted by the deviation text and
 * passed, with header views found in itemView, to adapter.startTimerRun; the other paths hand the
 * target time and this callback to the matching response handler.
 */
package com.example.tanhuos.ui.taobao

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.ResponseBody
import com.example.tanhuos.ui.view.TimerTextView
import com.example.tanhuos.utils.ToolUtil
import com.rayhahah.library.core.EHttp
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * itemView is a mutable Ref holder, so the View can be assigned after construction; it must be
 * non-null before the local-time branch runs, or the !! lookups throw.
 */
class StartClickCallback(val adapter: TaoBaoSkipAdpter,
                         val itemView: Ref.ObjectRef<View>) : (TextView) -> Unit {
    /**
     * The tapped TextView is never read; every input comes from the adapter and itemView.
     */
    override fun invoke(view: TextView) {
            //防止时间未设置就开始任务
            if(adapter.skipTime.length==0){
                ToolUtil.makeToast(adapter.context, "请设置跳转时间").show()
            }else{
                var skipTime = adapter.skipTime
                // The text must have a "T" between date and time; a mismatch makes parse throw
                // ParseException, which is not caught here. With no AM/PM marker, hh is read as
                // AM.
                val format = SimpleDateFormat("yyyy/MM/dd hh:mm")
                var time = format.parse(skipTime.replace("T", " ")).time
                //抹去时间数据后面的毫秒数
                time = time - (time % 1000)
                // Characters 11–12 are the hour digits after the ten-character date and its
                // separator. For example, 12:30 parses as 00:30, and adding 43,200,000 ms gives
                // back 12:30.
                val h = skipTime.substring(11, 13)
                //hh 格式把 12 点解析为 0 点，这里补回 12 小时
                if (h == "12") {
                    time += 12 * 60 * 60 * 1000
                }
                //判断时间类型
                if (adapter.basisTime == 0) {//本地时间倒计时

                    val timeMillis = Calendar.getInstance().timeInMillis
                    // This goes negative when the target is already past, and the value is passed
                    // on unchanged.
                    var downTime = time - timeMillis
                    //根据修正数据校准时间
                    if (adapter.deviationText.contains("提前")) {
                        // substring(2, length - 2) drops the two-character prefix and a
                        // two-character suffix, so prefix + "150" + suffix takes 150 from
                        // downTime. A non-numeric middle makes toLong throw NumberFormatException.
                        downTime -= adapter.deviationText.substring(2, adapter.deviationText.length - 2).toLong()
                    } else if (adapter.deviationText.contains("延迟")) {
                        downTime += adapter.deviationText.substring(2, adapter.deviationText.length - 2).toLong()
                    }

                    // These six header views are looked up again on every tap and passed to
                    // startTimerRun together with downTime.
                    val textTimer = itemView.element!!.findViewById<TimerTextView>(R.id.taobao_skip_header_down_time_text)
                    val linConfig = itemView.element!!.findViewById<LinearLayout>(R.id.taobao_skip_header_config)
                    val linTime = itemView.element!!.findViewById<LinearLayout>(R.id.taobao_skip_header_down_time)
                    val textStart = itemView.element!!.findViewById<TextView>(R.id.taobao_skip_header_start_task)
                    val linReStart = itemView.element!!.findViewById<LinearLayout>(R.id.taobao_skip_header_restart)
                    val textReStart = itemView.element!!.findViewById<TextView>(R.id.taobao_skip_header_restart_text)


                    adapter.startTimerRun(downTime, textTimer, linConfig, linTime, textStart, linReStart, textReStart)
                } else if (adapter.basisTime == 1) {//网络时间倒计时

                    // The network branches apply no deviation; the parsed target time goes only to
                    // the handler, along with this callback.
                    EHttp {
                        baseUrl = SkipHttpConfig1.BaseUrl
                        partUrl = SkipHttpConfig1.PartUrl
                        responseType = SkipHttpConfig1.responseType
                        type = SkipHttpConfig1.type
                        head = SkipHttpConfig1.headers
                    }.go<ResponseBody>(SkipResponseHandler1(this, time))

                } else if (adapter.basisTime == 2 && adapter.type == "1") {

                    EHttp {
                        baseUrl = SkipHttpConfig2.BaseUrl
                        partUrl = SkipHttpConfig2.PartUrl
                        responseType = SkipHttpConfig2.responseType
                        type = SkipHttpConfig2.type
                        head = SkipHttpConfig2.headers
                    }.go<ResponseBody>(SkipResponseHandler2(this, time))

                } else if (adapter.basisTime == 2 && adapter.type == "2") {

                    EHttp {
                        baseUrl = SkipHttpConfig3.BaseUrl
                        partUrl = SkipHttpConfig3.PartUrl
                        responseType = SkipHttpConfig3.responseType
                        type = SkipHttpConfig3.type
                        head = SkipHttpConfig3.headers
                    }.go<ResponseBody>(SkipResponseHandler3(this, time))
                } else if (adapter.basisTime == 2 && adapter.type == "3") {

                    // Any other basisTime or type value falls through, so the tap parses the time
                    // and then does nothing.
                    EHttp {
                        baseUrl = SkipHttpConfig4.BaseUrl
                        partUrl = SkipHttpConfig4.PartUrl
                        responseType = SkipHttpConfig4.responseType
                        type = SkipHttpConfig4.type
                        head = SkipHttpConfig4.headers
                    }.go<ResponseBody>(SkipResponseHandler4(this, time))
                }

            }
    }
}
