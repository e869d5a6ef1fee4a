/*
 * Drives CalendarActivity against the stub server. Each test opens the activity and polls with
 * settle until the month pager and its expandable day list reach an expected state. It then
 * compares the goods codes shown with the releases that the stub's state holds for that month and
 * filter. Helpers find the page on screen by its left edge, read the adapter's children as
 * CalendarItemData, and filter the server's release JSON by a yyyy-MM prefix of public_time. Tests
 * run on a w360dp-h1200dp screen, so the pager lays its pages out at a known width.
 */
package com.example.tanhuos.calendar

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ExpandableListAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.R
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.api.model.CalendarItemData
import com.example.tanhuos.idleUntil
import com.example.tanhuos.ui.calendar.CalendarActivity
import com.example.tanhuos.ui.calendar.CalendarListView
import com.example.tanhuos.ui.home.GoodsDetailActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class CalendarActivityTest {
    @get:Rule val stub = StubServerRule()
    private val now = Calendar.getInstance()
    /**
     * Locale.US keeps the digits plain, so the string can equal the group keys and prefix
     * public_time; take(7) keeps the yyyy-MM month part.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.time)
    private lateinit var act: CalendarActivity
    /**
     * A getter, so every read finds the pager of the current act, which open() replaces.
     */
    private val pager get() = act.findViewById<ViewPager>(R.id.calendar_page)

    private fun open() {
        act = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
    }

    /** Idles the main looper, letting time pass for page scrolls, until [done]. */
    private fun settle(done: () -> Boolean) = idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }
    private fun <T : View> v(id: Int): T = act.findViewById(id)
    /** The day list of the month page on screen. */
    private fun list(): CalendarListView = (0 until pager.childCount).map { pager.getChildAt(it) }
        .first { it.left == pager.currentItem * pager.width }.findViewById(R.id.calendar_page_item)
    /**
     * Read through list() on each access, so it follows whichever page the pager shows after a
     * scroll.
     */
    private val days: ExpandableListAdapter get() = list().expandableListAdapter
    /**
     * Flattens every group's children in group order, so comparing with releases() also checks the
     * order of the shown codes.
     */
    private fun codes() = (0 until days.groupCount).flatMap { g ->
        (0 until days.getChildrenCount(g)).map { (days.getChild(g, it) as CalendarItemData).goods_code } }
    /** The server's releases of a yyyy-MM month that [keep] keeps. */
    private fun releases(month: String, keep: (JsonObject) -> Boolean = { true }) = stub.server.state["releases"].asJsonArray
        .map { it.asJsonObject }.filter { it["public_time"].asString.startsWith(month) && keep(it) }.map { it["goods_code"].asString }
    /**
     * Advances the main looper by one second, letting pending scrolls and posted work finish
     * before the next tap.
     */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun opensOnThisMonthWithTodayMarkedAndAMonthWithoutReleasesShowsTheEmptyView() {
        // Six months ahead, wrapped into 0..11; for example, month index 9 gives 3. That month's
        // releases are removed from the server, so its page has nothing to show.
        val other = (now[Calendar.MONTH] + 6) % 12
        val otherMonth = "%d-%02d".format(now[Calendar.YEAR], other + 1)
        // asList() is a live view of the Gson JsonArray, so removeIf edits the stub's state in
        // place before the activity loads.
        stub.server.state["releases"].asJsonArray.asList().removeIf { it.asJsonObject["public_time"].asString.startsWith(otherMonth) }
        open()
        settle { pager.currentItem == now[Calendar.MONTH] && codes().isNotEmpty() }
        assertEquals(releases(today.take(7)), codes())
        // Groups are keyed by their yyyy-MM-dd string, so today's group is found by equality with
        // today.
        val todayGroup = (0 until days.groupCount).first { days.getGroup(it) == today }
        val title = days.getGroupView(todayGroup, true, null, list()).findViewById<TextView>(R.id.calendar_group_title)
        assertEquals("今日发售", title.text.toString())

        // The month bar's children are taken to be in month order, so child index other must move
        // the pager to that month, as the next wait checks.
        v<LinearLayout>(R.id.calendar_months_all).getChildAt(other).performClick()
        // calendar_no_data is looked up from the list's parent, so it is the empty view of the
        // page on screen.
        settle { pager.currentItem == other && list().parent.let { (it as View).findViewById<View>(R.id.calendar_no_data).visibility == View.VISIBLE } }
    }

    @Test
    fun yearPickerReloadsThePagesOfThatYear() {
        open()
        settle { pager.currentItem == now[Calendar.MONTH] && codes().isNotEmpty() }
        // Waits a second first so earlier scrolls and dialogs have finished, then opens the
        // picker, sets the option and clicks finish. Option 2 gives next year and option 1 this
        // year, as the waits below expect.
        fun pick(option: Int) {
            later()
            v<View>(R.id.calendar_year_btn).performClick()
            // Sets the index on the picker itself rather than turning the wheel, so returnData on
            // finish reads that index.
            act.pvNoLinkOptions!!.setSelectOptions(option)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_finish).performClick()
        }
        val next = now[Calendar.YEAR] + 1
        pick(2)
        // Another year opens on page 0, its first month. Returning to this year goes back to the
        // current month, as the last wait checks.
        settle { v<Button>(R.id.calendar_year_btn).text == "$next" && pager.currentItem == 0 }
        settle { codes() == releases("$next-01") }
        pick(1)
        settle { pager.currentItem == now[Calendar.MONTH] && codes() == releases(today.take(7)) }
    }

    @Test
    fun hotAndBrandFiltersReloadTheMonth() {
        open()
        val month = today.take(7)
        settle { codes().isNotEmpty() && pager.currentItem == now[Calendar.MONTH] }
        // Each filter change reloads the month. The expected codes are the month's releases with
        // is_hot equal to the string "1", and after the brand filter also brand_id "1".
        v<View>(R.id.calendar_filter_hot).performClick()
        settle { codes() == releases(month) { it["is_hot"].asString == "1" } }
        v<View>(R.id.calendar_brand_btn).performClick()
        val brands = v<RecyclerView>(R.id.calendar_brand_list)
        // Three brand rows are expected; the first is taken as brand_id 1 by the check after
        // submit.
        settle { brands.childCount == 3 }
        brands.getChildAt(0).performClick()
        v<View>(R.id.calendar_brand_submit).performClick()
        settle { codes() == releases(month) { it["is_hot"].asString == "1" && it["brand_id"].asString == "1" } }
    }

    @Test
    fun aReleaseOpensItsGoodsDetail() {
        open()
        // Waits until this goods code is listed; child 0 of today's group is expected to be it.
        settle { codes().contains("DZ5485-612") }
        val todayGroup = (0 until days.groupCount).first { days.getGroup(it) == today }
        days.getChildView(todayGroup, 0, false, null, list()).performClick()
        // Robolectric records the started intent instead of launching it, so the target class and
        // the goods_code extra can be read back.
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(GoodsDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("DZ5485-612", intent.getStringExtra("goods_code"))
    }
}
