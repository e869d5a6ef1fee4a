/*
 * Checks the click throttle that clickWithTrigger puts on a view. With main-looper time held
 * still, a second tap is dropped and a tap at 599 ms is still dropped. One more millisecond, 600
 * ms in all, lets the next tap through.
 */
package com.example.tanhuos.base

import android.os.Looper
import android.view.View
import com.example.tanhuos.ui.view.clickWithTrigger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClickWithTriggerTest {

    @Test
    fun secondQuickTapIsIgnoredUntil600msPass() {
        val view = View(RuntimeEnvironment.getApplication())
        var clicks = 0
        view.clickWithTrigger { clicks++ }

        view.performClick()
        view.performClick()
        assertEquals(1, clicks)

        // Robolectric's paused looper moves its clock only when told, so idleFor advances time by
        // exactly this amount between taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599))
        view.performClick()
        assertEquals(1, clicks)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        view.performClick()
        assertEquals(2, clicks)
    }
}
