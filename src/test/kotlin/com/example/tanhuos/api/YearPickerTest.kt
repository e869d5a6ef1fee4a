/*
 * Builds a one-column options picker over the calendar_year_view layout under Robolectric and
 * checks the whole round trip. The dialog must show its finish and cancel views. The only
 * NumberPicker inside it must list last, this and next year with the middle one preselected.
 * Turning the wheel and clicking finish must hand the new index to the select listener and dismiss
 * the dialog. The finish click handler is wired inside the layout callback, before build returns,
 * so it reaches the picker through a nullable var that is assigned afterwards.
 */
package com.example.tanhuos.api

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class YearPickerTest {
    /**
     * Walks the view tree depth-first and collects every NumberPicker, so the test can count the
     * wheel columns the picker actually inflated without knowing their ids.
     */
    private fun pickers(v: View): List<NumberPicker> = when (v) {
        is NumberPicker -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { pickers(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Built as CalendarActivity builds its year picker: last, this and next year, this one preselected. */
    @Test
    fun showsLayoutAndYearColumnAndHandsTheChosenIndexOnReturnData() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var chosen = -1
        // Declared before the builder so the finish-click lambda can capture it; the lambda reads
        // it only on a click, which happens after the assignment.
        var picker: OptionsPickerView<String>? = null
        picker = OptionsPickerBuilder(activity, OnOptionsSelectListener { o1: Int, _: Int, _: Int, _: View? -> chosen = o1 })
            .setLayoutRes(R.layout.calendar_year_view) { v: View? ->
                v!!.findViewById<TextView>(R.id.tv_finish).clickWithTrigger { picker?.returnData(); picker?.dismiss() }
            }.build<String>()
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // Empty lists for the second and third options; the column-count assertion below expects
        // exactly one wheel.
        picker.setNPicker(listOf((year - 1).toString(), year.toString(), (year + 1).toString()), emptyList(), emptyList())
        // Index 1 is this year, the middle of the three entries.
        picker.setSelectOptions(1)
        picker.show()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val finish = dialog.findViewById<TextView>(R.id.tv_finish)
        assertNotNull(dialog.findViewById<View>(R.id.iv_cancel))
        val columns = pickers(dialog.window!!.decorView)
        assertEquals(1, columns.size)
        assertEquals(listOf((year - 1).toString(), year.toString(), (year + 1).toString()), columns[0].displayedValues.toList())
        assertEquals(1, columns[0].value)

        // the user turns the wheel to next year, then taps 完成
        columns[0].value = 2
        // Setting value does not call the change listener, so the test calls the listener the
        // shadow recorded, from old index 1 to new index 2, as a real turn of the wheel would.
        shadowOf(columns[0]).onValueChangeListener.onValueChange(columns[0], 1, 2)
        finish.performClick()
        // Runs work posted to the main looper by the click and the dismiss before isShowing is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // returnData reports the first column's current index, 2, which is next year.
        assertEquals(2, chosen)
        assertTrue(!dialog.isShowing)
    }
}
