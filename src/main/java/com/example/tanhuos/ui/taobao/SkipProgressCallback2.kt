/*
 * Receives a Float progress and a Long total, and ignores both.
 */
package com.example.tanhuos.ui.taobao

internal object SkipProgressCallback2 : (Float, Long) -> Unit {
    override fun invoke(progress: Float, total: Long) {

    }

}
