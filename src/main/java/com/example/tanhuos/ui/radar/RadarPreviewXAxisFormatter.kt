package com.example.tanhuos.ui.radar

import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * X values are the 1-based trade numbers of the chart, so the label is that whole number.
 */
class RadarPreviewXAxisFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = value.toInt().toString()
}
