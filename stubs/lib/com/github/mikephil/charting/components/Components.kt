// Stand-in for MPAndroidChart's chart components (Description, Legend, XAxis, YAxis, IMarker,
// MarkerView), called members only; the LineChart stand-in reads them when it draws.
package com.github.mikephil.charting.components

import android.content.Context
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
}

class Description : ComponentBase()

class Legend : ComponentBase() {
    enum class LegendForm { SQUARE, CIRCLE, LINE }
    enum class LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    var form = LegendForm.SQUARE
    var verticalAlignment = LegendVerticalAlignment.BOTTOM
}

open class AxisBase : ComponentBase() {
    var axisLine = true
    var gridLines = true
    var labels = true
    var gridDash: FloatArray? = null
    var valueFormatter = ValueFormatter()

    fun setDrawAxisLine(enabled: Boolean) { axisLine = enabled }
    fun setDrawGridLines(enabled: Boolean) { gridLines = enabled }
    fun setDrawLabels(enabled: Boolean) { labels = enabled }
    fun enableGridDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        gridDash = floatArrayOf(lineLength, spaceLength, phase)
    }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    // Labels are always drawn inside the chart here, so first and last are never clipped.
    fun setAvoidFirstLastClipping(enabled: Boolean) {}
}

class YAxis : AxisBase() {
    /** Room left above the highest value, in percent of the value range. */
    var spaceTop = 10f
}

interface IMarker {
    fun refreshContent(e: Entry)
    fun draw(canvas: Canvas, posX: Float, posY: Float)
}

/** A marker drawn from a layout, centred above the highlighted point. */
open class MarkerView(context: Context, layoutResource: Int) : RelativeLayout(context), IMarker {
    init {
        LayoutInflater.from(context).inflate(layoutResource, this)
    }

    override fun refreshContent(e: Entry) {
        measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        layout(0, 0, measuredWidth, measuredHeight)
    }

    override fun draw(canvas: Canvas, posX: Float, posY: Float) {
        val save = canvas.save()
        canvas.translate(posX - width / 2f, posY - height)
        draw(canvas)
        canvas.restoreToCount(save)
    }
}
