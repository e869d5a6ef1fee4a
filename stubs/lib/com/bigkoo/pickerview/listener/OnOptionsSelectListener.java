// Stand-in for Android-PickerView (com.bigkoo.pickerview): the listener that gets the chosen
// indexes of the three columns. Java, so that Kotlin callers may take the view as View or View?.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
