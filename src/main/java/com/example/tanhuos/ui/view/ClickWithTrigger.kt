package com.example.tanhuos.ui.view

import android.os.SystemClock
import android.view.View

/**
 * Taps closer than this to the last handled one are ignored.
 */
private const val TRIGGER_DELAY = 600L

/**
 * A click listener that ignores repeated taps within TRIGGER_DELAY ms, so a double tap opens a
 * screen or sends a request once.
 */
fun <T : View> T.clickWithTrigger(block: (T) -> Unit) {
    var last = -TRIGGER_DELAY
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - last >= TRIGGER_DELAY) {
            last = now
            @Suppress("UNCHECKED_CAST")
            block(it as T)
        }
    }
}
