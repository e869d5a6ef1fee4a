// Stand-in for MPAndroidChart's Entry, LineDataSet and LineData (called members only): the points,
// the style of one line and the lines of a chart.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

open class Entry(val x: Float, val y: Float, val data: Any? = null)

class LineDataSet(override val entries: List<Entry>, override val label: String) : ILineDataSet {
    override var color = Color.BLACK
    override var highlightColor = Color.GRAY
    override var highlightLineWidth = 1f
    override var fillDrawable: Drawable? = null
    private var drawFilled = false

    fun setDrawFilled(enabled: Boolean) { drawFilled = enabled }
    override fun isDrawFilledEnabled() = drawFilled

    // The line is drawn plainly: no value labels, circles or horizontal highlight line at all.
    fun setDrawValues(enabled: Boolean) {}
    fun setDrawCircles(enabled: Boolean) {}
    fun setDrawCircleHole(enabled: Boolean) {}
    fun setDrawHorizontalHighlightIndicator(enabled: Boolean) {}
}

class LineData(val dataSets: List<ILineDataSet>)
