package com.example.tanhuos.ui.calendar

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.ExpandableListView

/**
 * The day groups of one month; while shown, the header of the day at the top stays pinned above
 * the list until the next day's header pushes it up.
 */
class CalendarListView(context: Context, attrs: AttributeSet? = null) : ExpandableListView(context, attrs) {

    private var pinnedHeader: View? = null
    private var pinnedHeaderShown = false

    fun showPinnedHeaderView() {
        pinnedHeaderShown = true
        invalidate()
    }

    fun hidePinnedHeaderView() {
        pinnedHeaderShown = false
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val adapter = expandableListAdapter
        if (!pinnedHeaderShown || adapter == null || adapter.groupCount == 0 || childCount == 0) return
        val group = getPackedPositionGroup(getExpandableListPosition(firstVisiblePosition))
        if (group < 0) return
        val header = adapter.getGroupView(group, true, pinnedHeader, this)
        pinnedHeader = header
        header.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        header.layout(0, 0, width, header.measuredHeight)
        // The next day's header, once it reaches the pinned one, pushes it up.
        var top = 0
        val next = getChildAt(1)
        if (next != null && getPackedPositionType(getExpandableListPosition(firstVisiblePosition + 1)) == PACKED_POSITION_TYPE_GROUP) {
            top = minOf(0, next.top - header.measuredHeight)
        }
        canvas.save()
        canvas.translate(0f, top.toFloat())
        header.draw(canvas)
        canvas.restore()
    }
}
