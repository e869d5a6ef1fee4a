package com.example.tanhuos.api

/**
 * A failed request: code 1 when the server cannot be reached, else the HTTP status or the
 * envelope's non-zero code, with its message.
 */
data class ResponseError(val code: Int, val msg: String)
