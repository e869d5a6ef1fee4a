// Stand-in for MPAndroidChart's ILineDataSet: what the LineChart stand-in reads to draw one line.
package com.github.mikephil.charting.interfaces.datasets

import android.graphics.drawable.Drawable
import com.github.mikephil.charting.data.Entry

interface ILineDataSet {
    val entries: List<Entry>
    val label: String
    val color: Int
    val highlightColor: Int
    val highlightLineWidth: Float
    val fillDrawable: Drawable?
    fun isDrawFilledEnabled(): Boolean
}
