/*
 * Shared Robolectric helpers for the taobao tests. They launch activities through their full
 * lifecycle, force a RecyclerView layout to reach a row, and click or read views by id. They also
 * step the main looper and find dialog views by their text.
 */
package com.example.tanhuos.taobao

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * setup() runs create, start, postCreate, resume and visible, so the returned activity is shown.
 */
fun <T : Activity> launch(c: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(c, intent).setup().get()

/** Lays the list out at once and gives row i's view. */
fun RecyclerView.row(i: Int): View {
    // A fixed 1080 by 6000 size lays rows out; a row below that height gets no holder, and the !!
    // throws.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 6000)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

fun View.click(id: Int) = findViewById<View>(id).performClick()
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.click(id: Int) = window.decorView.click(id)
fun Activity.text(id: Int) = window.decorView.text(id)

/** Runs the main looper for ms of its clock (frames, the clicks' 600 ms guard). */
fun frames(ms: Long = 700) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Consumes the intent, so the next call gives the following start or null.
 */
fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity

fun clipText(): String =
    (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

/** Clicks the view showing text in the latest dialog. */
fun clickInDialog(text: String) = find(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick()

fun find(v: View, text: String): View? = when {
    v is TextView && v.text.toString() == text -> v
    // Searches depth-first through children in order and returns the first TextView whose text
    // matches exactly.
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
    else -> null
}
