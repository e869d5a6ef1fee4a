package com.example.tanhuos.ui.radar

import android.content.Context
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.model.RadarListItem
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry

/**
 * Shows the time and price of the highlighted trade; markerType 1, 2 or 3 picks the colour of the
 * matching chart style (flat, falling, rising).
 */
class DewuMarkerView(context: Context, layoutResource: Int, markerType: Int) : MarkerView(context, layoutResource) {
    private val textView = findViewById<TextView>(R.id.marker_text)

    init {
        val colors = arrayOf(R.color.chartColor1, R.color.chartColor2, R.color.chartColor3)
        textView.setBackgroundColor(context.resources.getColor(colors[markerType - 1]))
    }

    override fun refreshContent(e: Entry) {
        val bean = e.data as RadarListItem.ChartData
        textView.text = "${bean.time}\n¥${bean.price}"
        super.refreshContent(e)
    }
}
