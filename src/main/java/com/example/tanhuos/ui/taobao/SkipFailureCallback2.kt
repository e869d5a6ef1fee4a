/*
 * Takes a failed OkHttp call and its exception, and ignores both.
 */
package com.example.tanhuos.ui.taobao

import okhttp3.Call

internal object SkipFailureCallback2 : (Call, Exception) -> Unit {
    override fun invoke(call: Call, exception: Exception) {

    }

}
