/*
 * Sets an EasyHttp receiver to issue a GET to a fixed time URL.
 */
package com.example.tanhuos.ui.taobao

import com.rayhahah.library.core.EasyHttp

internal object SuningTimeRequestConfig : (EasyHttp) -> Unit {
    override fun invoke(receiver: EasyHttp) {
        receiver.baseUrl = "https://f.m.suning.com/api/ct.do"
        receiver.src = ""
        receiver.type = "GET"
    }
}
