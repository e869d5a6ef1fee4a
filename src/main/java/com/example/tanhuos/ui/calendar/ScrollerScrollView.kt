package com.example.tanhuos.ui.calendar

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/**
 * The calendar's month strip: scrolls to the selected month with an animation.
 */
class ScrollerScrollView(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {

    fun scrollToAmination(x: Int, y: Int) {
        smoothScrollTo(x, y)
    }
}
