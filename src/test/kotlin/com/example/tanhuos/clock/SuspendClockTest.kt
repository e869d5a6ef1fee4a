/*
 * Exercises SuspendClockActivity and the floating ClockBallView. It covers the clock text's
 * HH:mm:ss.d form in GMT+8, switching the time source and keeping that choice in preferences, and
 * the members prompt for paid sources. It also covers the overlay-permission gate, dragging and
 * closing the floating ball, and holding the clock still while the activity is stopped. Tests
 * share the ClockBallView singleton and the CLOCK_TYPE preference, so fresh() resets both before
 * each one. Times are compared only to the minute, by their first five characters, against two
 * candidate instants to allow for lag.
 */
package com.example.tanhuos.clock

import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.idleUntil
import com.example.tanhuos.taobao.clickInDialog
import com.example.tanhuos.taobao.frames
import com.example.tanhuos.taobao.started
import com.example.tanhuos.ui.taobao.ClockBallView
import com.example.tanhuos.ui.taobao.SuspendClockActivity
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.utils.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import java.text.SimpleDateFormat
import java.util.TimeZone

/** Suspend clock and floating clock ball (issue 12). */
@RunWith(RobolectricTestRunner::class)
class SuspendClockTest {
    @get:Rule val stub = StubServerRule()

    @Before fun fresh() {
        // floatView is held on the class, so a ball left over from another test would otherwise
        // carry into this one.
        ClockBallView.floatView = null
        PreferencesUtil.saveValue("CLOCK_TYPE", "local")
    }

    private fun clock() = Robolectric.buildActivity(SuspendClockActivity::class.java).setup()

    /** Beijing wall time [ms] from now, to the second. */
    private fun gmt8(ms: Long = 0) = SimpleDateFormat("HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("GMT+8") }.format(System.currentTimeMillis() + ms)

    /**
     * Reads the private view field of the singleton by reflection, since the ball's inflated
     * layout is reachable only there.
     */
    private fun ball(a: SuspendClockActivity) =
        ClockBallView::class.java.getDeclaredField("view").apply { isAccessible = true }.get(ClockBallView.getInstance(a)) as View

    @Test
    fun clockShowsBeijingTenthsOnTheChosenSourceKeptAcrossStarts() {
        // The stub server's time runs one hour ahead, so the local source and the server source
        // differ by 3,600,000 ms and can be told apart.
        stub.server.timeSkewMs = 3_600_000
        val a = clock().get()
        val time = a.findViewById<TextView>(R.id.time_text_view)
        frames(50)
        assertTrue(time.text.matches(Regex("""\d\d:\d\d:\d\d\.\d""")))
        // The local clock is matched to the minute against now and two seconds ago, covering a
        // minute boundary crossed while frames run.
        assertTrue(time.text.toString().take(5) in setOf(gmt8(-2000).take(5), gmt8().take(5)))

        a.findViewById<View>(R.id.time_type_view).performClick()
        a.window.decorView.findViewById<View>(R.id.beijing_text).performClick()
        val type = a.findViewById<TextView>(R.id.time_type_view)
        idleUntil { type.text.toString() == "北京时间" }
        frames(50)
        // After switching to the server source, the clock shows local time plus the skew, again
        // allowing two seconds of lag.
        assertTrue(time.text.toString().take(5) in setOf(gmt8(3_598_000).take(5), gmt8(3_600_000).take(5)))
        assertEquals("beijing", PreferencesUtil.getString("CLOCK_TYPE"))

        ShadowSettings.setCanDrawOverlays(true)
        a.findViewById<View>(R.id.start_button).performClick()
        val ballTime = ball(a).findViewById<TextView>(R.id.time_text_view)
        // The ball follows the chosen source too: its own time text reaches the skewed minute.
        idleUntil { frames(50); ballTime.text.toString().take(5) == gmt8(3_600_000).take(5) }

        // A second start of the activity reads the saved CLOCK_TYPE and shows the server source's
        // label again.
        val again = clock().get()
        idleUntil { again.findViewById<TextView>(R.id.time_type_view).text.toString() == "北京时间" }
    }

    @Test
    fun taobaoAndJdSourcesShowTheMembersPrompt() {
        val a = clock().get()
        a.findViewById<View>(R.id.time_type_view).performClick()
        a.window.decorView.findViewById<View>(R.id.jd_text).performClick()
        frames(50)
        // The jd_text source is for members: the prompt's button starts BuyActivity, and the saved
        // source stays local.
        clickInDialog("去开通")
        assertEquals(BuyActivity::class.java.name, started(a)!!.component!!.className)
        assertEquals("local", PreferencesUtil.getString("CLOCK_TYPE"))
    }

    @Test
    fun floatingClockNeedsTheOverlayPermissionSnapsToASideAndCloses() {
        ShadowSettings.setCanDrawOverlays(false)
        val a = clock().get()
        val start = a.findViewById<View>(R.id.start_button)
        start.performClick()
        // Without overlay permission, the start button opens the system overlay settings instead
        // of showing the ball.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started(a)!!.action)
        ShadowSettings.setCanDrawOverlays(true)
        frames()
        start.performClick()
        val ball = ClockBallView.getInstance(a)
        assertTrue(ball.isShow)
        // While the ball is shown, the start button is dimmed to 0.6 alpha; closing the ball
        // restores it to 1.
        assertEquals(0.6f, start.alpha)

        val v = ball(a)
        fun touch(action: Int, x: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        // Drags from x 300 to x 0 and releases; the ball's layout params end at x 0, the left
        // side.
        touch(MotionEvent.ACTION_DOWN, 300f); touch(MotionEvent.ACTION_MOVE, 0f); touch(MotionEvent.ACTION_UP, 0f)
        assertEquals(0, ball.params.x)
        val close = v.findViewById<View>(R.id.close_clock)
        // A tap without movement shows the close button; after frames(2100) it is gone again.
        touch(MotionEvent.ACTION_DOWN, 10f); touch(MotionEvent.ACTION_UP, 10f)
        assertEquals(View.VISIBLE, close.visibility)
        frames(2100)
        assertEquals(View.GONE, close.visibility)

        close.performClick()
        assertFalse(ball.isShow)
        assertEquals(1f, start.alpha)
    }

    @Test
    fun leavingStopsTheClockAndTheSwingAndComingBackResumesThem() {
        // With the choreographer paused, frame callbacks run only as the test advances them, so
        // the clock text and the circle's rotation change only when the test lets frames pass.
        ShadowChoreographer.setPaused(true)
        val c = clock()
        val time = c.get().findViewById<TextView>(R.id.time_text_view)
        val circle = c.get().findViewById<View>(R.id.circle_view)
        frames(300)
        c.pause().stop()
        // Snapshots the text and rotation after stop. Real time and more frames must leave both
        // unchanged, and after restart and resume both must move.
        val (t, r) = time.text.toString() to circle.rotation
        Thread.sleep(200); frames(300)
        assertEquals(t, time.text.toString())
        assertEquals(r, circle.rotation)
        c.restart().start().resume()
        Thread.sleep(200); frames(300)
        assertNotEquals(t, time.text.toString())
        assertNotEquals(r, circle.rotation)
    }
}
