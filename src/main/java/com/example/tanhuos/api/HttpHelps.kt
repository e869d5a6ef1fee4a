/*
 * Sends the backend's HTTP calls through one shared object. Each public method picks an HTTP
 * method, a path, a body type and a reader for the answer. send then builds the EHttp request,
 * attaches the saved token and returns an HttpRequest promise at once. When the reply comes, its
 * text is parsed as JSON and routed to resolve or reject by the HTTP status, the parse result and
 * the envelope's code. Callers chain success and error on the returned promise.
 */
package com.example.tanhuos.api

import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.rayhahah.library.core.EHttp
import com.rayhahah.library.core.EasyHttp

/**
 * The backend's requests, sent with EHttp to Api.BASE_API. The server answers
 * {"code":0,"msg":"ok","data":…}; a non-zero code goes to the error callback. get, put, post and
 * put_json hand the data to success, getJsonObject and putJsonObject the whole answer.
 */
class HttpHelps private constructor() {
    companion object {
        private val instance = HttpHelps()

        fun get() = instance
    }

    /**
     * The default empty map sends no parameters.
     */
    fun get(path: String, params: Map<String, Any?> = hashMapOf()) = send("GET", path, params) { data(it) }

    fun getJsonObject(path: String, params: Map<String, Any?> = hashMapOf()) = send("GET", path, params) { it }

    fun put(path: String, params: Map<String, Any?>) = send("PUT", path, params) { data(it) }

    fun post(path: String, params: Map<String, Any?>) = send("POST", path, params) { data(it) }

    fun put_json(path: String, params: Map<String, Any?>) = send("PUT", path, params, true) { data(it) }

    fun putJsonObject(path: String, params: Map<String, Any?>) = send("PUT", path, params, true) { it }

    fun getVerCode(userName: String, info: String) =
        send("POST", "/user/ver_code", hashMapOf("phone" to userName, "info" to info)) { data(it) }

    /** The request that resolves a Taobao short link; its answer text is the long link. */
    fun requestTaoBaoShortUrl(url: String): EasyHttp.() -> Unit = {
        this.url = Api.BASE_API + "/taobao/shortUrl"
        params {
            "url" - url
        }
    }

    /**
     * A missing or JSON-null "data" comes back as the empty string. Objects come back as maps and
     * numbers as doubles, as Gson reads them into Any.
     */
    private fun data(answer: JsonObject): Any = Gson().fromJson(answer["data"], Any::class.java) ?: ""

    private fun <T> send(method: String, path: String, values: Map<String, Any?>, json: Boolean = false,
                         read: (JsonObject) -> T): HttpRequest<T> {
        val request = HttpRequest<T>()
        // The token is read anew for each request. An empty token sends no TOKEN header.
        val token = PreferencesUtil.getString(PreferencesUtil.TOKEN)
        EHttp {
            url = Api.BASE_API + path
            type = method
            this.json = json
            if (token.isNotEmpty()) head = hashMapOf("TOKEN" to token)
            params {
                // Null values are dropped, so an optional parameter that is unset is left out
                // instead of being sent as "null".
                values.forEach { (k, v) -> if (v != null) k - v }
            }
        }.go<ResponseBody>({
            val answer = try {
                Gson().fromJson(it.data, JsonObject::class.java)
            } catch (e: RuntimeException) {
                null
            }
            // A missing "code" counts as 0, which means success. Example: {"code":0,"data":…}
            // resolves, and {"code":401,"msg":"x"} rejects with ResponseError(401, "x"). A status
            // of 500 rejects with (500, raw text) before the code is looked at.
            val code = answer?.get("code")?.asInt ?: 0
            if (it.code !in 200..299 || answer == null) request.reject(ResponseError(it.code, it.data))
            else if (code != 0) request.reject(ResponseError(code, answer["msg"]?.asString ?: ""))
            else request.resolve(read(answer))
        }, fail = { _, e -> request.reject(ResponseError(1, e.message ?: "")) })
        // The promise goes back before the answer arrives; callbacks added later still receive it.
        return request
    }
}
