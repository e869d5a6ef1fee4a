package com.example.tanhuos.ui.taobao

import com.rayhahah.library.core.EasyHttp
import kotlin.jvm.internal.Lambda

internal object JdTimeRequestConfig3 : Lambda<Unit>(1), Function1<EasyHttp, Unit> {
    override fun invoke(it: EasyHttp) {
        // Configures the GET request that supplies serverTime for the countdown.
        it.baseUrl = "https://a.jd.com//ajax/queryServerData.html?userid=123"
        it.src = "/"
        it.type = "GET"
    }
}
