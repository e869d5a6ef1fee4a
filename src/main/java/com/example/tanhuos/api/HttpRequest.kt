package com.example.tanhuos.api

/**
 * The answer of one HttpHelps request: a Promise that HttpHelps resolves when the server answers.
 */
class HttpRequest<T> internal constructor() : Promise<T, ResponseError>({ _, _ -> })
