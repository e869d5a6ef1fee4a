package com.example.tanhuos.ui.taobao

import com.rayhahah.library.core.EasyHttp

/**
 * Settings of the start click's time requests, read off the request configs: 1 network time
 * (Suning), 2..4 the platform's time (JD's time page) for types "1", "2", "3".
 */
internal open class SkipHttpConfig(config: (EasyHttp) -> Unit) {
    private val http = EasyHttp().apply(config)
    val BaseUrl = http.baseUrl
    val PartUrl = http.src
    val responseType = http.responseType
    val type = http.type
    val headers = http.head
}

internal object SkipHttpConfig1 : SkipHttpConfig(SuningTimeRequestConfig)
internal object SkipHttpConfig2 : SkipHttpConfig(JdTimeRequestConfig)
internal object SkipHttpConfig3 : SkipHttpConfig(JdTimeRequestConfig3)
internal object SkipHttpConfig4 : SkipHttpConfig(JdTimeRequestConfig4)
