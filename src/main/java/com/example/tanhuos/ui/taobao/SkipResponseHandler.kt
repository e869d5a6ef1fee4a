package com.example.tanhuos.ui.taobao

import com.example.tanhuos.api.ResponseBody
import kotlin.jvm.internal.Ref

/**
 * Answers of the start click's time requests, each handing the target time to one of the
 * server-time handlers: 1 Suning's currentTime, 2..4 JD's serverTime.
 */
private fun target(time: Long) = Ref.LongRef().apply { element = time }

internal class SkipResponseHandler1(outer: StartClickCallback, time: Long) :
    (ResponseBody) -> Unit by ServerTimeHandler(outer.adapter, outer.itemView, target(time))

internal class SkipResponseHandler2(outer: StartClickCallback, time: Long) :
    (ResponseBody) -> Unit by TaoBaoSkipServerTimeCallback(outer.adapter, outer.itemView, target(time))

internal class SkipResponseHandler3(outer: StartClickCallback, time: Long) :
    (ResponseBody) -> Unit by JdServerTimeHandler3(outer, target(time))

internal class SkipResponseHandler4(outer: StartClickCallback, time: Long) :
    (ResponseBody) -> Unit by JdServerTimeHandler4(outer, target(time))
