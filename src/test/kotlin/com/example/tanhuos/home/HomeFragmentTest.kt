/*
 * Hosts HomeFragment in a bare FragmentActivity on a very tall screen, so the home RecyclerView
 * lays out most of its sections at once, and checks each section against the stub server. It
 * covers the looping banner, the tool grid, hot goods and tide brands, city goods with folding
 * channel lists, followed cities set through CityActivity, and pull-to-refresh. Waits poll adapter
 * lists or the child counts of section containers through idleUntil. Taps are checked by the
 * intent Robolectric records as the next started activity. One test installs a Geocoder shadow
 * that blocks on a latch, so the order of two answers can be fixed.
 */
package com.example.tanhuos.home

import android.Manifest
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.idleUntil
import com.example.tanhuos.radar.settle
import com.example.tanhuos.ui.banni.BanniClassifyActivity
import com.example.tanhuos.ui.calendar.CalendarActivity
import com.example.tanhuos.ui.channel.ChannelActivity
import com.example.tanhuos.ui.home.AllBrandActivity
import com.example.tanhuos.ui.home.BrandWeekActivity
import com.example.tanhuos.ui.home.CityActivity
import com.example.tanhuos.ui.home.GoodsDetailActivity
import com.example.tanhuos.ui.home.HomeFragment
import com.example.tanhuos.ui.monitoring.MonitoringInputActivity
import com.example.tanhuos.ui.sms.SmsActivity
import com.example.tanhuos.ui.taobao.SuspendClockActivity
import com.example.tanhuos.ui.taobao.TaoBaoInputActivity
import com.example.tanhuos.ui.taobao.TaoBaoSkipInputActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class HomeFragmentTest {
    @get:Rule val stub = StubServerRule()
    private lateinit var act: FragmentActivity
    private lateinit var home: HomeFragment

    /** The home tab in a plain activity. */
    private fun open() {
        act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        home = HomeFragment()
        // commitNow attaches the fragment synchronously, so its views exist when open() returns.
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, home).commitNow()
    }

    private fun <T : View> v(id: Int): T = act.findViewById(id)
    /** Children of a view that the list may not have bound yet, -1 while it has not. */
    private fun count(id: Int) = act.findViewById<ViewGroup?>(id)?.childCount ?: -1
    /**
     * Consumes the next recorded intent, so successive calls check successive taps in order.
     */
    private fun opens(cls: Class<*>): Intent = shadowOf(act).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
    /**
     * Collects the text of every TextView under v, depth-first; other leaf views add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun bannerTapOpensItsLinkOrTheChannelScreen() {
        open()
        idleUntil { home.adapter.bannerList.size == 2 }
        val banner = v<Banner<*, *>>(R.id.home_banner)
        val pages = banner.viewPager2.getChildAt(0) as RecyclerView
        // In loop mode page 1 is the first banner.
        fun tap(page: Int) {
            // Moves without animation, so the page's view holder can be looked up right after.
            banner.setCurrentItem(page, false)
            idleUntil { pages.findViewHolderForAdapterPosition(page) != null }
            pages.findViewHolderForAdapterPosition(page)!!.itemView.performClick()
        }
        tap(1)
        // The first banner opens the web view with its url; the second opens ChannelActivity.
        assertEquals("http://m.app.example/h5/news.html", opens(WebViewActivity::class.java).getStringExtra("url"))
        tap(2)
        opens(ChannelActivity::class.java)
    }

    @Test
    fun toolsShowTheBuiltInsAtOnceThenTheServersAndATapOpensTheTool() {
        open()
        // Three built-in tools are present before any answer, identified by skip_type values held
        // as Doubles.
        assertEquals(listOf(14.0, 11.0, 12.0), home.adapter.toolList.map { it["skip_type"] })
        // The server's tools then bring the list to six, and the container must have bound all six
        // views.
        idleUntil { home.adapter.toolList.size == 6 && count(R.id.home_tools) == 6 }
        val tools = v<LinearLayout>(R.id.home_tools)
        assertNotNull(tools.getChildAt(3).findViewById<View>(R.id.home_sms_banner))
        val badge = tools.getChildAt(0).findViewById<TextView>(R.id.home_sms_icon)
        // The first tool carries a badge; a tap makes it INVISIBLE, which keeps its space in the
        // layout.
        assertEquals("新", badge.text.toString())
        tools.getChildAt(0).performClick()
        assertEquals(View.INVISIBLE, badge.visibility)
        opens(TaoBaoInputActivity::class.java)
        // The tap also reaches the server, whose state then holds an empty icon for that tool.
        idleUntil { stub.server.state["tools"].asJsonArray[0].asJsonObject["icon"].asString == "" }
        listOf(TaoBaoSkipInputActivity::class.java, MonitoringInputActivity::class.java, SmsActivity::class.java,
            BanniClassifyActivity::class.java).forEachIndexed { i, cls -> tools.getChildAt(i + 1).performClick(); opens(cls) }
        // The sixth tool opens nothing and only shows the update toast.
        tools.getChildAt(5).performClick()
        assertEquals("请更新更新至最新版本app", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hotGoodsAndTideBrandsOpenTheirScreens() {
        open()
        // Both sections hold three items once loaded.
        idleUntil { count(R.id.home_hot_liner_layout) == 3 && count(R.id.home_tide_liner_layout) == 3 }
        val hot = v<LinearLayout>(R.id.home_hot_liner_layout)
        val tide = v<LinearLayout>(R.id.home_tide_liner_layout)
        // Hot rows wrap their item cells, so the first cell is the first child of the first row.
        val first = (hot.getChildAt(0) as ViewGroup).getChildAt(0)
        assertTrue(texts(first).contains("今日发售"))
        first.performClick()
        assertEquals("DZ5485-612", opens(GoodsDetailActivity::class.java).getStringExtra("goods_code"))
        v<View>(R.id.home_morehot).performClick()
        opens(CalendarActivity::class.java)
        tide.getChildAt(0).performClick()
        assertTrue(opens(BrandWeekActivity::class.java).getStringExtra("brandInfo")!!.contains("Supreme"))
        v<View>(R.id.home_all_tide).performClick()
        // Builds AllBrandActivity from the very intent the tap started, so its extras arrive as
        // they would in the app.
        val all = Robolectric.buildActivity(AllBrandActivity::class.java, opens(AllBrandActivity::class.java)).setup().get()
        val list = all.findViewById<ListView>(R.id.plain_list)
        idleUntil { list.adapter?.count == 3 }
        assertEquals("Palace\n2026WINTERW4", list.adapter.getItem(1))
        // Clicks position 1; the intent it starts is fed into BrandWeekActivity, whose list shows
        // the tapped brand first.
        list.performItemClick(null, 1, 1)
        val week = Robolectric.buildActivity(BrandWeekActivity::class.java, shadowOf(all).nextStartedActivity).setup().get()
        assertEquals("Palace", week.findViewById<ListView>(R.id.plain_list).adapter.getItem(0))
    }

    /** The device's geocoder: every place is in 北京市, answered once [located] is opened. */
    @Implements(Geocoder::class)
    class BeijingGeocoder {
        /**
         * Returns a single address with the city as locality. await gives up after ten seconds and
         * returns the address anyway if the latch was never opened.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) =
            listOf(android.location.Address(Locale.CHINA).apply { locality = "北京市" }).also { located.await(10, TimeUnit.SECONDS) }
    }

    /**
     * A CountDownLatch cannot be reset, so once it is opened, later calls in the same JVM no
     * longer wait.
     */
    companion object { val located = CountDownLatch(1) }

    @Test
    @Config(shadows = [BeijingGeocoder::class])
    fun theLocatedCityComesFirstAndEachCityShowsItsGoodsWithFoldingChannels() {
        val app = RuntimeEnvironment.getApplication()
        // Grants location permission and sets a known last GPS fix, so the fragment's location
        // path reaches the geocoder.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9; longitude = 116.4; time = 1 })
        open()
        // The first city's goods are asked for twice (the load and the city bar's first bind); both
        // answers land before the located city's, as on a phone where the geocoder is slower.
        settle()
        // Opening the latch only now makes the geocoder answer after the first city's goods have
        // landed.
        located.countDown()
        fun city(i: Int) = (v<LinearLayout>(R.id.home_city_liner_layout).getChildAt(i) as ViewGroup).getChildAt(0) as TextView
        // The city bar then shows two cities, with the located one first and its 市 suffix dropped,
        // and the list holds that city's single good.
        idleUntil { count(R.id.home_city_liner_layout) == 2 && city(0).text == "北京" && home.adapter.list.map { it["name"] } == listOf("Dunk Low Panda") }
        // The located city's goods are asked for twice too (location() and the city bar's rebind).
        settle()
        // Choosing the second city swaps the list to its two goods.
        city(1).performClick()
        idleUntil { home.adapter.list.size == 2 }
        val list = v<RecyclerView>(R.id.home_recyclerview)
        // Adapter position 3 is the row of the good checked below.
        fun row() = list.findViewHolderForAdapterPosition(3)!!.itemView
        fun channels() = row().findViewById<RecyclerView>(R.id.home_city_goods_channels)
        idleUntil { row().findViewById<TextView>(R.id.home_city_good_name).text == "Air Jordan 1 High OG" }
        assertEquals(View.GONE, channels().visibility)
        // Tapping the row unfolds its channel list with two entries; after a second of idle time,
        // a second tap folds it again.
        row().performClick()
        idleUntil { channels().visibility == View.VISIBLE && channels().adapter!!.itemCount == 2 }
        later()
        row().performClick()
        idleUntil { channels().visibility == View.GONE }
    }

    @Test
    fun cityScreenSavesTheFollowedCitiesAndTheHomeTabShowsThem() {
        // An empty followed array means no city is followed at first, so the empty view with its
        // nodata_view_ding button shows.
        stub.server.state.add("followed", JsonArray())
        // 苏州 (7) comes after 北京 (17): its id ends another's.
        stub.server.state["areas"].asJsonArray[1].asJsonObject["华东"].asJsonArray.add(JsonObject().apply { addProperty("area_id", 7); addProperty("name", "苏州") })
        open()
        idleUntil { home.adapter.tideList.isNotEmpty() }
        // Rows the list is told of, which must add up to its count.
        var told = home.adapter.itemCount
        // Mirrors every change notification into told, so a notification that does not match the
        // real change leaves told different from itemCount at the end.
        home.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { told = home.adapter.itemCount }
            override fun onItemRangeInserted(start: Int, n: Int) { told += n }
            override fun onItemRangeRemoved(start: Int, n: Int) { told -= n }
        })
        val ding = v<TextView>(R.id.nodata_view_ding)
        assertEquals(View.VISIBLE, ding.visibility)
        ding.performClick()
        // Runs CityActivity from the intent the ding tap started.
        val city = Robolectric.buildActivity(CityActivity::class.java, opens(CityActivity::class.java)).setup()
        val tags = city.get().findViewById<ViewGroup>(R.id.city_view)
        idleUntil { tags.childCount > 0 }
        // Tags are tapped in this order, and the saved ids must come back in the same order.
        for (name in listOf("广州", "上海", "北京", "苏州"))
            (0 until tags.childCount).map { tags.getChildAt(it) as TextView }.first { it.text == name }.performClick()
        // The home tab's four areas are expected only after the city screen pauses.
        city.pause()
        idleUntil { home.adapter.areaList.size == 4 }
        // The ids go to /user/area as one comma-joined string in tap order: 3,17,20,7.
        assertEquals("3,17,20,7", stub.server.lastBodies["/user/area"]!!["areas"])
        idleUntil { home.adapter.list.size == 2 }
        assertEquals(home.adapter.itemCount, told)
    }

    @Test
    fun pullToRefreshReloadsEverySectionAndTheClockTipStaysHiddenOnceOpened() {
        open()
        idleUntil { home.adapter.bannerList.size == 2 && home.adapter.goodsList.size == 6 && home.adapter.tideList.size == 3 }
        // Adds a third banner by copying the first and drops one tide brand, so the refresh must
        // show 3 banners and 2 brands.
        stub.server.state["customize"].asJsonObject["home_banner"].asJsonArray.apply { add(get(0).deepCopy()) }
        stub.server.state["tide"].asJsonArray.remove(0)
        v<SmartRefreshLayout>(R.id.home_recyclerview_refresn_header).autoRefresh()
        // Six seconds of looper time let the refresh animation and its reloads run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        idleUntil { home.adapter.bannerList.size == 3 && home.adapter.tideList.size == 2 }
        // The goods section stays at six.
        assertEquals(6, home.adapter.goodsList.size)

        assertEquals(View.VISIBLE, v<View>(R.id.clock_tip).visibility)
        v<View>(R.id.suspend_clock_btn).performClick()
        opens(SuspendClockActivity::class.java)
        assertEquals(View.GONE, v<View>(R.id.clock_tip).visibility)
        // A fresh fragment in a new activity still hides the tip, so the opened state outlives the
        // fragment.
        open()
        assertEquals(View.GONE, v<View>(R.id.clock_tip).visibility)
    }
}
