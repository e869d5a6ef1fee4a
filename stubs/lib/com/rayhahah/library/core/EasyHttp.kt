// Stand-in for the rayhahah EasyHttp library (com.rayhahah.library.core): the EHttp { } request DSL
// on OkHttp, with only the members this app calls. With the system property
// stubs.server=http://127.0.0.1:PORT a request for https://HOST/PATH goes to
// http://127.0.0.1:PORT/HOST/PATH instead, so the app can run against the stubs/ server.
package com.rayhahah.library.core

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type

fun EHttp(config: EasyHttp.() -> Unit): EasyHttp = EasyHttp().apply(config)

/**
 * One request: url, or baseUrl followed by partUrl/src; params go in the query of a GET and in the
 * form body (or a JSON body when json is set) of other types. go sends it and hands T, read by Gson
 * from {"code": <http status>, "data": <response text>}, to success on the main thread.
 */
class EasyHttp {
    var url: String = ""
    var baseUrl: String = ""
        @JvmName("assignBaseUrl") set
    var src: String = ""
        @JvmName("assignSrc") set
    var partUrl: String = ""
    var type: String = "GET"
    var responseType: Type? = null
    var head: Map<String, String> = hashMapOf()
    var json: Boolean = false
    val params = LinkedHashMap<String, String>()

    fun setBaseUrl(value: String) {
        baseUrl = value
    }

    fun setSrc(value: String) {
        src = value
    }

    fun params(block: Params.() -> Unit) {
        Params().block()
    }

    inner class Params {
        operator fun String.minus(value: Any) {
            params[this] = value.toString()
        }
    }

    inline fun <reified T> go(noinline success: (T) -> Unit,
                              noinline fail: (Call, Exception) -> Unit = { _, _ -> },
                              noinline progress: (Float, Long) -> Unit = { _, _ -> }) {
        send(object : TypeToken<T>() {}.type, success, fail, progress)
    }

    fun <T> send(resultType: Type, success: (T) -> Unit, fail: (Call, Exception) -> Unit,
                 progress: (Float, Long) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        val call = client.newCall(request())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { fail(call, e) }
            }

            override fun onResponse(call: Call, response: Response) {
                val text = response.use { it.body!!.string() }
                val answer = JsonObject().apply {
                    addProperty("code", response.code)
                    addProperty("data", text)
                }
                val result: T = Gson().fromJson(answer, resultType)
                main.post {
                    progress(1f, text.length.toLong())
                    success(result)
                }
            }
        })
    }

    private fun request(): Request {
        var address = url.ifEmpty { baseUrl + partUrl.ifEmpty { src } }
        val server = System.getProperty("stubs.server")
        if (!server.isNullOrEmpty()) {
            address = address.replaceFirst(Regex("^https?://"), server.trimEnd('/') + "/")
        }
        val builder = Request.Builder()
        head.forEach { (k, v) -> builder.header(k, v) }
        if (type.uppercase() == "GET") {
            val query = address.toHttpUrl().newBuilder()
            params.forEach { (k, v) -> query.addQueryParameter(k, v) }
            return builder.url(query.build()).get().build()
        }
        val body: RequestBody = if (json) {
            Gson().toJson(params).toRequestBody("application/json; charset=utf-8".toMediaType())
        } else {
            FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()
        }
        return builder.url(address).method(type.uppercase(), body).build()
    }

    companion object {
        private val client = OkHttpClient()
    }
}
