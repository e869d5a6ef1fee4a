// Stand-in for Android-PickerView (com.bigkoo.pickerview): gets the inflated custom layout so the
// caller can bind its buttons. Java, so that Kotlin callers may take the view as View or View?.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
