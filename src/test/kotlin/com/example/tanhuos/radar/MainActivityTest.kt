/*
 * Drives MainActivity under Robolectric against the stub server, checking the tab host, the
 * end-side channel drawer and the radar tab. The top-level helpers move the main looper's clock
 * forward in 100 ms steps until a condition holds, or until a fixed span of real time passes.
 * RadarTestBase clears preferences before each test, keeps every activity it starts and destroys
 * them in reverse order afterwards. radarTab switches to the radar tab, waits for its first ten
 * rows and then settles, so later loads cannot land in the middle of a test. RadarListTest builds
 * on the same base, and the other test packages use settle.
 */
package com.example.tanhuos.radar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.MainActivity
import com.example.tanhuos.R
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.api.model.RadarListItem
import com.example.tanhuos.ui.channel.ChannelActivity
import com.example.tanhuos.ui.radar.RadarFragment
import com.example.tanhuos.ui.radar.RadarListViewAdapter
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.PreferencesUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Idles the main looper, letting its clock run (the radar refresh waits up to 3 s), until [done] holds. */
fun waitFor(done: () -> Boolean) {
    // The budget is 30 s of real time, not looper time; once it runs out, check throws with
    // "condition not met" and fails the test instead of letting it hang.
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met" }
        // Each pass moves the looper clock 100 ms and runs the tasks that fall due, so a post
        // delayed by 3 s fires after about 30 passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The short real sleep gives other threads, such as those delivering stub server replies,
        // time to finish before the condition is checked again.
        Thread.sleep(10)
    }
}

/** Lets 2 s pass, for what must not happen (the radar refresh waits up to 3 s of the looper's clock). */
fun settle() {
    val end = System.currentTimeMillis() + 2_000
    // The condition ignores app state, so this loop only idles: the looper gains 100 ms for every
    // pass that fits into 2 s of real time.
    waitFor { System.currentTimeMillis() > end }
}

/** Draws the screen once, as the display does each frame: the drawer slides as it is drawn. */
fun closed(a: MainActivity): Boolean {
    // The 1x1 bitmap only gives the canvas a target; the picture is discarded, and the draw pass
    // is what moves the drawer.
    a.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    return !a.mDrawer!!.isDrawerOpen(Gravity.END)
}

/** MainActivity and its radar tab, as the tests of the radar jobs drive them. */
open class RadarTestBase {
    @get:Rule val stub = StubServerRule()
    /**
     * Holds the controller of every activity that start builds, including second instances within
     * one test, so destroy can pause, stop and destroy each of them.
     */
    private val started = ArrayList<ActivityController<*>>()

    /**
     * Without this, values cached by one test, such as the user fields checked below, would carry
     * over into the next test.
     */
    @Before fun clearPrefs() = PreferencesUtil.clear()

    // EventBus outlives a test: destroying the screens unregisters them.
    @After fun destroy() = started.reversed().forEach { it.pause().stop().destroy() }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started.add(it) }.get()

    fun radarTab(a: MainActivity): RadarFragment {
        a.mTabHost!!.currentTab = 1
        // Ten rows is the first page; RadarListTest shows a second page of five.
        waitFor { rows(a).size == 10 }
        settle() // the tab's other loads (channels, user, a second list load) land before a test acts
        return a.supportFragmentManager.findFragmentByTag("radar") as RadarFragment
    }

    /**
     * This is null until the radar tab's layout is in the window, which is why rows tolerates it.
     */
    fun list(a: MainActivity): RecyclerView? = a.findViewById(R.id.radar_list)

    /**
     * An empty list stands in for a missing view, adapter or list, so waitFor conditions can poll
     * before the tab has loaded.
     */
    fun rows(a: MainActivity): List<RadarListItem> = (list(a)?.adapter as RadarListViewAdapter?)?.list.orEmpty()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : RadarTestBase() {

    @Test
    fun startShowsThreeTabsHomeFirstDrawerLockedAndCachesTheUser() {
        val a = start()
        assertEquals(3, a.mTabHost!!.tabWidget.tabCount)
        assertEquals("home", a.mTabHost!!.currentTabTag)
        // On the home tab the drawer is locked closed; after radarTab it is unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, a.mDrawer!!.getDrawerLockMode(Gravity.END))
        // The user fields are cached once the user request returns, so the test waits on the phone
        // field and then reads the others.
        waitFor { PreferencesUtil.getString("user_phone") == "13800001234" }
        assertEquals("86", PreferencesUtil.getString("phone_code"))
        assertEquals(1f, PreferencesUtil.getFloat("user_level"))
    }

    @Test
    fun drawerListsChannelsSelectsOneAndRemembersExpandedGroups() {
        val a = start()
        radarTab(a)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, a.mDrawer!!.getDrawerLockMode(Gravity.END))
        val channels = a.expand_List_view!!
        assertEquals(listOf("总览", "球鞋", "潮玩"), a.channelAdapter!!.dataList.map { it.channel_name })
        // The first child of the first group is the all-channels entry.
        assertEquals("全部频道", a.channelAdapter!!.dataList[0].infos[0].name)
        channels.expandGroup(1)
        channels.expandGroup(2)
        // Passing false opens the drawer without animation, so it is open at once.
        a.mDrawer!!.openDrawer(Gravity.END, false)

        // A members-only channel shows the toast and changes nothing.
        click(channels, 2, 0)
        assertEquals("限TAN会员浏览", ShadowToast.getTextOfLatestToast())
        assertTrue(a.channelAdapter!!.isAll())
        assertTrue(a.mDrawer!!.isDrawerOpen(Gravity.END))

        click(channels, 1, 0)
        assertTrue(a.channelAdapter!!.dataList[1].infos[0].is_select)
        // Closing is animated, so closed(a) draws a frame on every pass until the drawer is shut.
        waitFor { closed(a) }
        assertEquals("得物监控", a.findViewById<TextView>(R.id.radar_name).text.toString())
        // The test waits for a non-empty list made only of channel 101 rows, because the earlier
        // all-channel rows are replaced only when the reload lands.
        waitFor { rows(a).isNotEmpty() && rows(a).all { it.radar_id == "101" } }

        // Back closes an open drawer first.
        a.mDrawer!!.openDrawer(Gravity.END, false)
        a.onBackPressed()
        waitFor { closed(a) }
        assertFalse(a.isFinishing)

        a.findViewById<View>(R.id.radar_add_channel).performClick()
        // nextStartedActivity consumes the recorded intent, so each later check sees only newer
        // starts.
        assertEquals(ChannelActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // A second MainActivity must reopen with group 1 expanded and group 2 collapsed, which
        // shows that the expanded state outlives the first instance.
        channels.collapseGroup(2)
        val again = start()
        waitFor { again.channelAdapter!!.groupCount == 3 }
        assertTrue(again.expand_List_view!!.isGroupExpanded(1))
        assertFalse(again.expand_List_view!!.isGroupExpanded(2))
    }

    @Test
    fun channelReloadKeepsTheSelectionAndAllLeavesMembersOnlyOut() {
        val a = start()
        radarTab(a)
        val channels = a.channelAdapter!!
        // With all channels selected, the ids come grouped per open group; the members-only group
        // is left out.
        assertEquals(listOf(listOf("101"), listOf("119")), channels.getAllChannel(0, 0))
        channels.setSelected(1, 1, 1)
        // A reload replaces the list object, so waiting for a new instance detects the reload
        // whatever its content.
        var old = channels.dataList
        EventBusUtils.post(EventCode.CHANNEL_LIST_CHANGE)
        waitFor { channels.dataList !== old }
        assertTrue(channels.dataList[1].infos[1].is_select)
        assertFalse(channels.isAll())
        // A selected channel that is no longer listed gives way to all channels.
        stub.server.state["radar_channels"].asJsonArray.remove(0)
        old = channels.dataList
        EventBusUtils.post(EventCode.CHANNEL_LIST_CHANGE)
        waitFor { channels.dataList !== old }
        assertTrue(channels.isAll())
    }

    private fun click(list: ExpandableListView, group: Int, child: Int) {
        // A flat position counts group headers and the children of expanded groups; a child in a
        // collapsed group has no flat position, so its group must be expanded first.
        val pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child))
        list.performItemClick(null, pos, child.toLong())
    }

    @Test
    fun radarTabIconTurnsIntoScrollToTop() {
        val a = start()
        radarTab(a)
        val icon = a.radar_button_icon!!
        // Scrolling 600 px down swaps the tab's old icon for the scroll-to-top icon; clicking it
        // goes back to the top and hides the icon again.
        list(a)!!.scrollBy(0, 600)
        waitFor { icon.visibility == View.VISIBLE }
        assertEquals(View.GONE, a.radar_button_icon_old!!.visibility)
        icon.performClick()
        waitFor { !list(a)!!.canScrollVertically(-1) }
        waitFor { icon.visibility == View.GONE }
    }
}
