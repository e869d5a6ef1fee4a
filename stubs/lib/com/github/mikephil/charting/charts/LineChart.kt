// Stand-in for MPAndroidChart's LineChart (not served by a registry here), called members only:
// a view that keeps its LineData and draws it plainly — grid background, dashed grid, the lines
// with their fill, x labels from the axis formatter, the legend, and on touch the highlight line
// with the marker.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.IMarker
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * The description is kept but never drawn, while MPAndroidChart draws its text on the chart
     * when enabled.
     */
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    /**
     * Neither y axis is drawn here, while MPAndroidChart draws both axes with labels by default.
     */
    val axisRight = YAxis()
    var marker: IMarker? = null
    var data: LineData? = null
        set(value) { field = value; highlighted = null; invalidate() }
    /**
     * isDragEnabled and isDoubleTapToZoomEnabled are only stored here; in MPAndroidChart they turn
     * panning and double-tap zoom on or off.
     */
    var isDragEnabled = true
    var isDoubleTapToZoomEnabled = true
    var highlighted: Entry? = null
        private set
    private var touchEnabled = true
    private var drawGridBackground = false
    private var gridBackgroundColor = Color.LTGRAY
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 24f }

    // Scaling and zooming are never done by this stand-in.
    fun setScaleEnabled(enabled: Boolean) {}
    fun setTouchEnabled(enabled: Boolean) { touchEnabled = enabled }
    fun setDrawGridBackground(enabled: Boolean) { drawGridBackground = enabled }
    fun setGridBackgroundColor(color: Int) { gridBackgroundColor = color }

    private val entries get() = data?.dataSets?.flatMap { it.entries }.orEmpty()
    private val text get() = paint.textSize + 8

    private fun px(x: Float): Float {
        val all = entries
        val min = all.minOf { it.x }
        val range = (all.maxOf { it.x } - min).takeIf { it > 0 } ?: 1f
        return paddingLeft + (x - min) / range * (width - paddingLeft - paddingRight)
    }

    private fun py(y: Float): Float {
        val all = entries
        val min = all.minOf { it.y }
        val range = (all.maxOf { it.y } - min).takeIf { it > 0 } ?: 1f
        val top = text + if (legend.isEnabled) text else 0f
        val bottom = height - text
        return bottom - (y - min) / (range * (1 + axisLeft.spaceTop / 100)) * (bottom - top)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val sets = data?.dataSets ?: return
        if (entries.isEmpty()) return
        val top = if (legend.isEnabled) text else 0f
        val bottom = height - text
        paint.style = Paint.Style.FILL
        if (drawGridBackground) {
            paint.color = gridBackgroundColor
            canvas.drawRect(0f, top, width.toFloat(), bottom, paint)
        }
        paint.color = Color.GRAY
        paint.pathEffect = xAxis.gridDash?.let { DashPathEffect(floatArrayOf(it[0], it[1]), it[2]) }
        if (xAxis.gridLines) entries.map { it.x }.distinct().forEach { canvas.drawLine(px(it), top, px(it), bottom, paint) }
        paint.pathEffect = null
        val labelY = if (xAxis.position == XAxis.XAxisPosition.BOTTOM) height - 4f else top + paint.textSize
        if (xAxis.labels) entries.map { it.x }.distinct().forEach {
            val label = xAxis.valueFormatter.getFormattedValue(it)
            val w = paint.measureText(label)
            canvas.drawText(label, (px(it) - w / 2).coerceIn(0f, width - w), labelY, paint)
        }
        if (xAxis.axisLine) canvas.drawLine(0f, bottom, width.toFloat(), bottom, paint)
        for (set in sets) {
            val line = Path()
            set.entries.forEachIndexed { i, e -> if (i == 0) line.moveTo(px(e.x), py(e.y)) else line.lineTo(px(e.x), py(e.y)) }
            val fill = set.fillDrawable
            if (set.isDrawFilledEnabled() && fill != null && set.entries.isNotEmpty()) {
                val area = Path(line).apply { lineTo(px(set.entries.last().x), bottom); lineTo(px(set.entries.first().x), bottom); close() }
                val save = canvas.save()
                canvas.clipPath(area)
                fill.setBounds(0, top.toInt(), width, bottom.toInt())
                fill.draw(canvas)
                canvas.restoreToCount(save)
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f
            paint.color = set.color
            canvas.drawPath(line, paint)
            paint.style = Paint.Style.FILL
            if (legend.isEnabled) {
                val r = paint.textSize / 3
                val cy = if (legend.verticalAlignment == Legend.LegendVerticalAlignment.TOP) text / 2 else height - text / 2
                if (legend.form == Legend.LegendForm.CIRCLE) canvas.drawCircle(r, cy, r, paint) else canvas.drawRect(0f, cy - r, 2 * r, cy + r, paint)
                paint.color = Color.DKGRAY
                canvas.drawText(set.label, 3 * r, cy + r, paint)
            }
            highlighted?.takeIf { it in set.entries }?.let {
                paint.color = set.highlightColor
                paint.strokeWidth = set.highlightLineWidth
                canvas.drawLine(px(it.x), top, px(it.x), bottom, paint)
                marker?.draw(canvas, px(it.x), py(it.y))
            }
        }
    }

    /** A touch highlights the entry nearest to it along x and shows the marker for it. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchEnabled || entries.isEmpty()) return false
        val e = entries.minBy { Math.abs(px(it.x) - event.x) }
        if (e != highlighted) {
            highlighted = e
            marker?.refreshContent(e)
            invalidate()
        }
        return true
    }
}
