/*
 * Sets an EasyHttp receiver to issue a GET to a fixed query URL with path "/".
 */
package com.example.tanhuos.ui.taobao

import com.rayhahah.library.core.EasyHttp

internal object JdTimeRequestConfig : (EasyHttp) -> Unit {
    override fun invoke(receiver: EasyHttp) {
        receiver.baseUrl = "https://a.jd.com//ajax/queryServerData.html?userid=123"
        receiver.src = "/"
        receiver.type = "GET"
    }
}
