package com.example.tanhuos.api

/**
 * What EHttp's go hands back: the HTTP status and the response text.
 */
data class ResponseBody(val code: Int, val data: String)
