/*
 * Serves as the executor for the verification code promise. It asks HttpHelps for the code using
 * userName and info, then wires success to VerCodeSuccess and errors to VerCodeError.
 */
package com.example.tanhuos.api

internal class VerCodeRequest(private val userName: String, private val info: String)
    : ((Map<String, String>) -> Unit, (ResponseError) -> Unit) -> Unit {

    override fun invoke(
        resolve: (Map<String, String>) -> Unit,
        reject: (ResponseError) -> Unit
    ) {
        HttpHelps.get().getVerCode(userName, info)
            .success(VerCodeSuccess(resolve))
            .error(VerCodeError(reject))
    }
}
