/*
 * Configures an EasyHttp request as a GET to the JD server-data query, with src "/".
 */
package com.example.tanhuos.ui.taobao

import com.rayhahah.library.core.EasyHttp

internal object JdTimeRequestConfig4 : (EasyHttp) -> Unit {
    override fun invoke(it: EasyHttp) {
        it.baseUrl = "https://a.jd.com//ajax/queryServerData.html?userid=123"
        it.src = "/"
        it.type = "GET"
    }
}
