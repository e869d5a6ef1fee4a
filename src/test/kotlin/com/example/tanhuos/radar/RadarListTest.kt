/*
 * Exercises the radar list and the channel screens against the stub server: paging and refresh,
 * the tips for no subscribed channel, an empty page and a lost connection, shielding a post, the
 * lapsed-member banner, and ChannelActivity leading into RadarPreviewActivity. Tests reuse
 * RadarTestBase's start and radarTab. They steer what the app receives by changing the stub's JSON
 * state, or a system property, before or between steps. Results arrive through stub replies and
 * looper tasks, so most assertions come after a waitFor or a settle.
 */
package com.example.tanhuos.radar

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.MainActivity
import com.example.tanhuos.R
import com.example.tanhuos.ui.channel.ChannelActivity
import com.example.tanhuos.ui.radar.RadarPreviewActivity
import com.example.tanhuos.ui.user.MembersActivity
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.PreferencesUtil
import com.github.mikephil.charting.charts.LineChart
import com.google.gson.JsonArray
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RadarListTest : RadarTestBase() {

    @Test
    fun listPagesAndRefreshStartsAtPageOne() {
        val a = start()
        val radar = radarTab(a)
        val refresh = a.findViewById<SmartRefreshLayout>(R.id.radar_refresh)
        // After the first page, pageNum already names the next page to load.
        assertEquals("2", radar.pageNum)
        // autoLoadMore returns false while the layout cannot start a load, so the call is repeated
        // on each pass until a load begins.
        waitFor { refresh.autoLoadMore() }
        // 16 posts of the open channels, one shielded: page 2 holds five, which ends paging.
        waitFor { rows(a).size == 15 }
        // The stub has 16 posts and one is shielded, so 15 remain: 10 on page 1 and 5 on page 2.
        // The short second page ends paging, so pageNum stays at "3" and autoLoadMore is refused.
        assertEquals("3", radar.pageNum)
        assertFalse(refresh.autoLoadMore())
        // A refresh reloads page 1, bringing the list back to 10 rows and pageNum back to "2".
        waitFor { refresh.autoRefresh() }
        waitFor { rows(a).size == 10 }
        assertEquals("2", radar.pageNum)
        // A refresh lets the next pages load again.
        waitFor { refresh.autoLoadMore() }
        waitFor { rows(a).size == 15 }
    }

    @Test
    fun tipsForNoChannelEmptyPageAndNoConnection() {
        // The subscribed channels are kept here so they can be put back later in the test.
        val booked = stub.server.state["radar_channels"]
        // JsonObject.add replaces an existing member, so the stub now returns no subscribed
        // channels.
        stub.server.state.add("radar_channels", JsonArray())
        val a = start()
        a.mTabHost!!.currentTab = 1
        // Before the tab's layout exists, findViewById returns null and the text compares as
        // "null", so polling is safe.
        waitFor { a.findViewById<TextView>(R.id.radar_tip)?.text.toString() == "暂未订阅频道" }
        val tip = a.findViewById<TextView>(R.id.radar_tip)
        // Settling and checking again confirms that no later load overwrites the no-channel tip.
        settle()
        assertEquals("暂未订阅频道", tip.text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.radar_not_register).visibility)
        a.findViewById<View>(R.id.radar_register_button).performClick()
        assertEquals(ChannelActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        stub.server.state.add("radar_channels", booked)
        // With channels restored but an empty history, the tab should show the empty-page tip and
        // hide the register button.
        stub.server.state.add("radar_history", JsonArray())
        // Posting CHANNEL_LIST_CHANGE makes the tab reload its channels and list.
        EventBusUtils.post(EventCode.CHANNEL_LIST_CHANGE)
        waitFor { tip.text.toString() == "技能冷却中，稍后再试试" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.radar_register_button).visibility)

        // Port 1 on the loopback address is expected to refuse connections, so a refresh should
        // end in the no-connection tip.
        System.setProperty("stubs.server", "http://127.0.0.1:1")
        val refresh = a.findViewById<SmartRefreshLayout>(R.id.radar_refresh)
        // autoRefresh does nothing while the previous refresh is still closing: ask until it starts.
        waitFor { refresh.autoRefresh(); tip.text.toString() == "似乎已断开与互联网的连接" }
    }

    @Test
    fun shieldingPostsAndExplainsOnlyTheFirstTime() {
        val a = start()
        radarTab(a)
        // The first row is kept so its product id can be looked up on the stub and in the list.
        val first = rows(a)[0]
        shield(a)
        // The stub counts shields on its user: the first shield takes the count to "2" and the
        // second to "3".
        waitFor { stub.server.user["shield_num"].asString == "2" }
        assertTrue(stub.server.shielded.any { it.asJsonObject["product_id"].asString == first.product_id })
        waitFor { !rows(a).contains(first) }
        // The first shield also shows an explanatory dialog, which must be dismissed before the
        // next click.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val pop = ShadowDialog.getLatestDialog()
        pop.dismiss()
        shield(a)
        waitFor { stub.server.user["shield_num"].asString == "3" }
        settle()
        // After the second shield settles, the latest dialog is still the same object, so no
        // second explanation was shown.
        assertSame(pop, ShadowDialog.getLatestDialog())
    }

    private fun shield(a: MainActivity) {
        val list = list(a)!!
        // A view holder exists only once the row has been laid out, so the test waits for it
        // before clicking the shield button.
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.radar_his_shield).performClick()
    }

    @Test
    fun lapsedMemberTipClosesAndOpensMembers() {
        // The stub now returns level 0 while preferences still hold an old level of 2.0; this is
        // the lapsed-member case that shows the banner.
        stub.server.user.addProperty("level", 0.0)
        PreferencesUtil.saveValue("user_old_lever", 2.0)
        val a = start()
        a.mTabHost!!.currentTab = 1
        waitFor { a.findViewById<View>(R.id.radar_no_member_tip)?.visibility == View.VISIBLE }
        val tip = a.findViewById<View>(R.id.radar_no_member_tip)
        a.findViewById<View>(R.id.radar_no_member_tip_pay).performClick()
        assertEquals(MembersActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.radar_no_member_tip_close).performClick()
        assertEquals(View.GONE, tip.visibility)
    }

    @Test
    fun channelOpensItsPreviewWithChartsDescriptionAndLinks() {
        val c = Robolectric.buildActivity(ChannelActivity::class.java).setup().get()
        val classes = c.findViewById<ListView>(R.id.channel_class_list)
        val channels = c.findViewById<ListView>(R.id.channel_list)
        // The stub's catalogue gives five classes and three channels in the first class.
        waitFor { classes.adapter?.count == 5 && channels.adapter?.count == 3 }
        classes.performItemClick(null, 1, 1)
        // Clicking class 1 swaps the channel list, and clicking class 0 brings the first list
        // back.
        waitFor { channels.adapter.getItem(0) == "上海门店服饰" }
        classes.performItemClick(null, 0, 0)
        waitFor { channels.adapter.getItem(0) == "得物监控" }
        channels.performItemClick(null, 0, 0)
        // The channel click starts the preview with the channel's radar_id and description as
        // extras; that same intent launches RadarPreviewActivity below.
        val intent = shadowOf(c).nextStartedActivity
        assertEquals("101", intent.getStringExtra("radar_id"))
        assertEquals("得物价格实时变动，涨跌一目了然", intent.getStringExtra("content"))

        val p = Robolectric.buildActivity(RadarPreviewActivity::class.java, intent).setup().get()
        val pager = p.findViewById<ViewPager>(R.id.radar_des_page)
        // Page 0 of the pager is the history RecyclerView.
        val history = pager.getChildAt(0) as RecyclerView
        waitFor { history.findViewHolderForAdapterPosition(1) != null }
        fun chart(i: Int) = history.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<LineChart>(R.id.radar_list_item_chart)
        val colors = p.resources
        // Rows 0 and 1 draw their charts in different colours; row 2, once scrolled into view,
        // shows no chart at all.
        assertEquals(colors.getColor(R.color.chartColor3), chart(0).data!!.dataSets[0].color)
        assertEquals(colors.getColor(R.color.chartColor2), chart(1).data!!.dataSets[0].color)
        history.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val open = shadowOf(p).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Clicking a history row opens its product link with ACTION_VIEW.
        assertEquals("https://item.taobao.com/item.htm?id=6789", open.dataString)
        history.scrollToPosition(2)
        waitFor { history.findViewHolderForAdapterPosition(2) != null }
        assertEquals(View.GONE, chart(2).visibility)
        assertEquals("得物价格实时变动，涨跌一目了然", p.findViewById<TextView>(R.id.radar_des_content).text.toString())

        p.findViewById<View>(R.id.radar_preview_page_2).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(colors.getColor(R.color.RealWhiteColor), p.findViewById<TextView>(R.id.radar_preview_page_2).currentTextColor)
        pager.currentItem = 0
        // The second page tab is white while page 1 is shown and turns red when the pager itself
        // goes back to page 0, so its colour follows the pager, not just the click.
        assertEquals(colors.getColor(R.color.RedColor), p.findViewById<TextView>(R.id.radar_preview_page_2).currentTextColor)
    }
}
