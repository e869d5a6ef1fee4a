// Stand-in for Android-PickerView (com.bigkoo.pickerview): builds an OptionsPickerView from a
// custom layout and the select listener.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

class OptionsPickerBuilder(private val context: Context?, private val listener: OnOptionsSelectListener) {
    private var layoutRes = 0
    private var customListener: CustomListener? = null

    fun setLayoutRes(layoutRes: Int, customListener: CustomListener): OptionsPickerBuilder {
        this.layoutRes = layoutRes
        this.customListener = customListener
        return this
    }

    /**
     * Passes only the layout and listeners; the library's builder also carries text and color
     * settings.
     */
    fun <T> build(): OptionsPickerView<T> = OptionsPickerView(context!!, layoutRes, customListener, listener)
}
