/*
 * Tests the user tab of MainActivity against the stub server. Opening it shows the stub user, and
 * changes to that user show again after a resume or a return to the tab. Each entry starts its
 * screen, and leaving before the load ends throws nothing. The do-not-disturb switch and the time
 * picker write begin_push and end_push to the stub user. openUserTab waits for mTabHost, selects
 * tab 2 and waits for the user's name before settling.
 */
package com.example.tanhuos.user

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.example.tanhuos.MainActivity
import com.example.tanhuos.R
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.idleUntil
import com.example.tanhuos.radar.settle
import com.example.tanhuos.ui.lemon.LemonShoppingActivity
import com.example.tanhuos.ui.lemon.SigninActivity
import com.example.tanhuos.ui.message.MessageRootActivity
import com.example.tanhuos.ui.settings.SaleRemindActivity
import com.example.tanhuos.ui.settings.SettingsActivity
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.ui.user.HelpCenterRootActivity
import com.example.tanhuos.ui.user.TextBannerAdapter
import com.example.tanhuos.ui.user.UserHomeActivity
import com.example.tanhuos.ui.user.UserInfoActivity
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UserHomeTest {
    @get:Rule val stub = StubServerRule()

    private fun openUserTab(): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // mTabHost is not ready right after setup, so it is polled.
        idleUntil { c.get().mTabHost != null }
        // Tab 2 is the user tab; its fragment is found later by the tag user.
        c.get().mTabHost!!.currentTab = 2
        idleUntil { text(c.get(), R.id.user_home_name) == "潮人小林" }
        settle() // the tab loads the user twice (onCreateView, onResume); a late load re-sets the switch
        return c
    }

    /**
     * Null while the view is absent, as before the tab's fragment exists.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun userTabShowsTheUserAndOpensEachEntry() {
        val c = openUserTab()
        val a = c.get()
        // The message dot and the sign-in text arrive with later loads, so each is waited for.
        idleUntil { a.findViewById<View>(R.id.user_home_message_dot).visibility == View.VISIBLE }
        idleUntil { text(a, R.id.user_home_len_text) == "去签到" }
        assertEquals("续费", text(a, R.id.user_home_vip_buy))
        val banner = a.findViewById<Banner<*, *>>(R.id.user_home_vip_tip)
        idleUntil { banner.adapter != null }
        val adapter = banner.adapter as TextBannerAdapter
        // Creates and binds position 1 by hand, so its text is read without waiting for the banner
        // to turn.
        val holder = adapter.onCreateHolder(FrameLayout(a), 0)
        adapter.onBindView(holder, adapter.getData(1), 1, 2)
        assertEquals("会员专享：电商历史记录", holder.textView.text.toString())

        // Setting level 0 and then pausing and resuming must change the buy text, so the user
        // reloads on resume.
        stub.server.user.addProperty("level", 0.0)
        c.pause().resume()
        idleUntil { text(a, R.id.user_home_vip_buy) == "立即开通" }
        stub.server.user.addProperty("name", "潮人小王")
        // Switching away and back reloads the user and shows the changed name.
        a.mTabHost!!.currentTab = 0
        a.mTabHost!!.currentTab = 2
        idleUntil { text(a, R.id.user_home_name) == "潮人小王" }

        mapOf(
            R.id.user_home_message to MessageRootActivity::class.java,
            R.id.user_home_len_text to SigninActivity::class.java,
            R.id.user_home_lemon_shopping to LemonShoppingActivity::class.java,
            R.id.user_home_info to UserInfoActivity::class.java,
            R.id.user_home_sale to SaleRemindActivity::class.java,
            R.id.user_home_help to HelpCenterRootActivity::class.java,
            R.id.user_home_setting to SettingsActivity::class.java,
            R.id.user_home_members to BuyActivity::class.java
        ).forEach { (id, screen) ->
            a.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun leavingTheTabBeforeTheUserLoadsIsQuiet() {
        // Adds the tab as a fragment to a bare FragmentActivity and tears it down at once. settle
        // then runs any pending loads, and the test passes if nothing throws after destruction.
        val c = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        c.get().supportFragmentManager.beginTransaction().add(android.R.id.content, UserHomeActivity()).commitNow()
        c.pause().stop().destroy()
        settle()
    }

    @Test
    fun doNotDisturbSwitchesOffAndOnAndThePickerSetsARange() {
        val a = openUserTab().get()
        val switch = a.findViewById<Switch>(R.id.user_home_horn_button)
        val time = a.findViewById<Button>(R.id.user_home_time)
        // The range comes from the stub user's push hours.
        assertEquals("22:00-08:00", time.text.toString())

        switch.performClick()
        idleUntil { time.visibility == View.GONE }
        // Switching off sends begin_push -1.
        assertEquals("-1", stub.server.user["begin_push"].asString)

        switch.performClick()
        idleUntil { time.visibility == View.VISIBLE }
        // Switching on restores begin 8 and end 22, and the text reads end-begin, so 22:00-08:00.
        assertEquals("8", stub.server.user["begin_push"].asString)
        assertEquals("22", stub.server.user["end_push"].asString)
        assertEquals("22:00-08:00", time.text.toString())

        time.performClick()
        val tab = a.supportFragmentManager.findFragmentByTag("user") as UserHomeActivity
        // Selects 21 in the first column and 7 in the third, leaving the second at 0; this gives
        // 21:00-07:00 with end 21 and begin 7.
        tab.pvNoLinkOptions!!.setSelectOptions(21, 0, 7)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_finish).performClick()
        idleUntil { time.text.toString() == "21:00-07:00" }
        assertEquals("7", stub.server.user["begin_push"].asString)
        assertEquals("21", stub.server.user["end_push"].asString)
    }
}
