// Stand-in for MPAndroidChart's ValueFormatter (the library is not served by a registry here):
// turns an axis value into its label.
package com.github.mikephil.charting.formatter

open class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}
