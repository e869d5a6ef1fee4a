// Stand-in for Android-PickerView (com.bigkoo.pickerview): a dialog showing the custom layout with
// up to three NumberPicker columns, one per non-empty list of setNPicker. They go into the layout's
// ViewGroup with id "optionspicker", or below the layout when it has none.
package com.bigkoo.pickerview.view

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener

class OptionsPickerView<T>(context: Context, layoutRes: Int, customListener: CustomListener?,
                           private val listener: OnOptionsSelectListener) {
    private val dialog = Dialog(context)
    private val root: View
    private val columns: ViewGroup
    private val selected = IntArray(3)
    private val pickers = List(3) { i ->
        NumberPicker(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setOnValueChangedListener { _, _, value -> selected[i] = value }
        }
    }

    init {
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        root = if (layoutRes != 0) LayoutInflater.from(context).inflate(layoutRes, content, false) else LinearLayout(context)
        content.addView(root)
        val id = context.resources.getIdentifier("optionspicker", "id", context.packageName)
        columns = root.findViewById<View>(id) as? ViewGroup ?: LinearLayout(context).also {
            it.gravity = Gravity.CENTER
            content.addView(it)
        }
        customListener?.customLayout(root)
        dialog.setContentView(content)
    }

    fun setNPicker(options1: List<T>, options2: List<T>, options3: List<T>) {
        columns.removeAllViews()
        listOf(options1, options2, options3).forEachIndexed { i, items ->
            val picker = pickers[i]
            picker.displayedValues = null
            picker.minValue = 0
            picker.maxValue = maxOf(items.size - 1, 0)
            if (items.isNotEmpty()) {
                picker.displayedValues = items.map { it.toString() }.toTypedArray()
                columns.addView(picker)
            }
        }
        setSelectOptions(0, 0, 0)
    }

    fun setSelectOptions(option1: Int) = setSelectOptions(option1, 0, 0)

    fun setSelectOptions(option1: Int, option2: Int, option3: Int) {
        intArrayOf(option1, option2, option3).forEachIndexed { i, value ->
            pickers[i].value = value
            selected[i] = pickers[i].value
        }
    }

    /** Hands the chosen indexes to the select listener. */
    fun returnData() {
        listener.onOptionsSelect(selected[0], selected[1], selected[2], root)
    }

    fun show() {
        // The stub always uses a Dialog, while the library shows the picker in the activity's
        // decor view unless dialog mode is set.
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
