package com.example.tanhuos.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view for clocks and countdowns: while started, the frame listener runs once a display
 * frame (FRAME_MS) and sets the text.
 */
class TimerTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var frameListener: (() -> Unit)? = null
    private var started = false
    private val frame = object : Runnable {
        override fun run() {
            if (started) {
                frameListener?.invoke()
                postDelayed(this, FRAME_MS)
            }
        }
    }

    fun setFrameListener(listener: () -> Unit) {
        frameListener = listener
    }

    fun setStartAnimation(start: Boolean) {
        if (start == started) return
        started = start
        removeCallbacks(frame)
        if (start) post(frame)
    }

    private companion object {
        const val FRAME_MS = 16L
    }
}
