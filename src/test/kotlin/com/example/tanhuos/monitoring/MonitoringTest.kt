/*
 * Follows monitoring across its screens. MonitoringInputActivity resolves a pasted code, a link or
 * a list row to an item id and starts MonitoringInfoActivity. The info screen's chosen options go
 * to MonitoringConfigActivity, which starts MonitorRuningActivity, and the home tool later reopens
 * that run screen. Each step is checked through the extras of the next recorded intent, and the
 * next screen is built from that intent where the test goes on. Member-only choices hinge on the
 * user_level preference. FloatBallTask is a shared instance, so dropTask() sets its rate back to 0
 * after every test.
 */
package com.example.tanhuos.monitoring

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.AutoBuyService
import com.example.tanhuos.R
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.idleUntil
import com.example.tanhuos.radar.settle
import com.example.tanhuos.taobao.clickInDialog
import com.example.tanhuos.taobao.find
import com.example.tanhuos.taobao.frames
import com.example.tanhuos.taobao.row
import com.example.tanhuos.taobao.started
import com.example.tanhuos.ui.home.HomeFragment
import com.example.tanhuos.ui.monitoring.FloatBallTask
import com.example.tanhuos.ui.monitoring.MonitorRuningActivity
import com.example.tanhuos.ui.monitoring.MonitoringConfigActivity
import com.example.tanhuos.ui.monitoring.MonitoringInfoActivity
import com.example.tanhuos.ui.monitoring.MonitoringInputActivity
import com.example.tanhuos.ui.taobao.MonitoringInputAdpter
import com.example.tanhuos.ui.taobao.TaoBaoCopyActivity
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Self-service monitoring, tool 14 (issue 11). */
@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    @get:Rule val stub = StubServerRule()

    @After fun dropTask() { FloatBallTask.instance().rate = 0 }

    private fun input(): Pair<MonitoringInputActivity, RecyclerView> {
        val a = Robolectric.buildActivity(MonitoringInputActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.monitoring_input_recyclerview)
        // More than two rows means the header row and at least two goods have loaded.
        idleUntil { rv.adapter!!.itemCount > 2 }
        return a to rv
    }

    private fun opened(a: MonitoringInputActivity, itemId: String) {
        // The id is resolved through the server first, so the start of the info screen is awaited
        // rather than expected at once.
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        val info = started(a)!!
        assertEquals(MonitoringInfoActivity::class.java.name, info.component!!.className)
        assertEquals(itemId, info.getStringExtra("itemId"))
    }

    @Test
    fun codesAndLinksOpenTheItemAndTextWithoutLinkIsRefused() {
        // Gives the first list item a link whose id parameter is 6789, the id expected when row 1
        // is tapped.
        stub.server.state["bp_list"].asJsonArray[0].asJsonObject.add("link_urls", Gson().toJsonTree(listOf("https://item.taobao.com/item.htm?spm_id=a1&id=6789&sku=1")))
        // Registers the short code zL1 so the stub resolves it to a page with id 6791.
        stub.server.state["short_links"].asJsonObject.addProperty("zL1", "https://item.taobao.com/item.htm?ut_sk=1.app&id=6791")
        val (a, rv) = input()
        rv.row(0).findViewById<EditText>(R.id.input_header_edit_text).setText("【淘宝】好物 https://m.tb.cn/k9XyZw 复制")
        rv.row(0).findViewById<View>(R.id.input_header_search).performClick()
        // The code in this pasted text is expected to resolve to item 6790 from the stub's own
        // entries.
        opened(a, "6790")
        rv.row(1).performClick()
        opened(a, "6789")
        frames()
        rv.row(0).findViewById<EditText>(R.id.input_header_edit_text).setText("没有链接")
        rv.row(0).findViewById<View>(R.id.input_header_search).performClick()
        // Text with no link only produces the refusal toast.
        assertEquals("淘口令不可用", ShadowToast.getTextOfLatestToast())
        frames()
        rv.row(0).findViewById<EditText>(R.id.input_header_edit_text).setText("https://m.tb.cn/zL1 复制")
        rv.row(0).findViewById<View>(R.id.input_header_search).performClick()
        opened(a, "6791")
    }

    @Test
    fun brandFilterStaysWithItsPlatformAndThePickerListsThePlatformsBrands() {
        val (_, rv) = input()
        settle()
        // Both lambdas look the header row and the dialog up again on each call, since either may
        // have been rebuilt.
        val tab = { i: Int -> rv.row(0).findViewById<ViewGroup>(R.id.skip_type_container).getChildAt(i).performClick() }
        val picker = { ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.optionspicker).getChildAt(0) as NumberPicker }
        rv.row(0).findViewById<View>(R.id.input_header_brand).performClick()
        picker().value = 2
        // Setting value does not call the change listener, so the recorded listener is called by
        // hand with old index 0 and new index 2.
        shadowOf(picker()).onValueChangeListener.onValueChange(picker(), 0, 2)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_finish).performClick()
        // Tmall is chosen before the filtered list arrives: the list stays Taobao's.
        tab(1)
        settle()
        tab(0)
        // Back on the first tab, the list is still the brand-filtered one: the header and one
        // good.
        assertEquals("Samba OG", rv.row(1).findViewById<TextView>(R.id.input_item_name).text.toString())
        assertEquals(2, rv.adapter!!.itemCount)
        (rv.adapter as MonitoringInputAdpter).setPlatType("3")
        rv.row(0).findViewById<View>(R.id.input_header_brand).performClick()
        assertEquals(1, picker().displayedValues.size)
    }

    @Test
    fun copiedLinkIsOfferedAndFillsTheInput() {
        val text = "【淘宝】 https://m.tb.cn/h5AbCd 复制"
        (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))
        val (a, rv) = input()
        val offer = started(a)!!
        assertEquals(TaoBaoCopyActivity::class.java.name, offer.component!!.className)
        shadowOf(a).receiveResult(offer, 1, Intent().putExtra("desc", text))
        assertEquals(text, rv.row(0).findViewById<EditText>(R.id.input_header_edit_text).text.toString())
    }

    @Test
    fun platformTabsRecolourTheHeaderAndHistoryIsForMembers() {
        // Level 0 is a non-member, for whom the history tab only shows a dialog and leaves the
        // list as it was.
        PreferencesUtil.saveValue("user_level", 0f)
        val (a, rv) = input()
        (rv.row(0).findViewById<ViewGroup>(R.id.skip_type_container).getChildAt(1)).performClick()
        // The second tab recolours the header top with TamllColor.
        assertEquals(a.getColor(R.color.TamllColor), (a.findViewById<View>(R.id.monitoring_input_top).background as ColorDrawable).color)
        assertEquals(3, rv.adapter!!.itemCount)
        rv.row(0).findViewById<View>(R.id.type_history).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(3, rv.adapter!!.itemCount)
        PreferencesUtil.saveValue("user_level", 1f)
        // The history tab shows what has been loaded when it opens, so the history load lands first.
        settle()
        rv.row(0).findViewById<View>(R.id.type_history).performClick()
        assertEquals("Air Jordan 1 High OG", rv.row(1).findViewById<TextView>(R.id.input_item_name).text.toString())
        assertEquals(2, rv.adapter!!.itemCount)
    }

    @Test
    fun itemOptionsGoToTheConfigWhichStartsTheMonitorAsChosen() {
        PreferencesUtil.saveValue("user_level", 1f)
        val info = Robolectric.buildActivity(MonitoringInfoActivity::class.java, Intent().putExtra("itemId", "6789").putExtra("type", "1")).setup().get()
        val skus = info.findViewById<LinearLayout>(R.id.monitoring_info_skus)
        idleUntil { skus.childCount == 3 }
        (skus.getChildAt(2) as CheckBox).isChecked = true
        info.findViewById<View>(R.id.monitoring_info_add).performClick()
        info.findViewById<View>(R.id.monitoring_info_next).performClick()
        val toConfig = started(info)!!
        assertEquals("""["5001","5003"]""", toConfig.getStringExtra("skuids"))
        assertEquals("2", toConfig.getStringExtra("sum"))

        val c = Robolectric.buildActivity(MonitoringConfigActivity::class.java, toConfig).setup()
        val a = c.get()
        // The config joins the chosen options' descriptions with a full-width comma.
        assertEquals("红白 42，红白 44", a.findViewById<TextView>(R.id.monitoring_config_item_desc).text.toString())
        a.findViewById<View>(R.id.monitoring_config_rate_layout).performClick()
        // For a member, the monitoring_rate_05 option sets 0.3 s per scan.
        a.window.decorView.findViewById<View>(R.id.monitoring_rate_05).performClick()
        assertEquals("0.3s扫描1次", a.findViewById<TextView>(R.id.monitoring_config_rate).text.toString())
        for (layout in listOf(R.id.monitoring_config_buy_layout, R.id.monitoring_config_area_layout)) {
            a.findViewById<View>(layout).performClick()
            // Both pickers get indices 0,1,0: the buy picker then shows the auto label checked
            // below, and the area picker gives the area id 110101 seen in the run intent.
            a.pvNoLinkOptions!!.setSelectOptions(0, 1, 0)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_finish).performClick()
        }
        assertEquals("自动", a.findViewById<TextView>(R.id.monitoring_config_buy).text.toString())

        val sw = a.findViewById<Switch>(R.id.monitoring_config_auto_permissions)
        // Turning the switch on opens the accessibility settings; it reads as checked only once
        // AutoBuyService exists and the screen resumes.
        sw.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started(a)!!.action)
        c.pause().resume()
        assertFalse(sw.isChecked)
        val service = Robolectric.setupService(AutoBuyService::class.java)
        c.pause().resume()
        assertTrue(sw.isChecked)
        service.onDestroy()

        a.findViewById<View>(R.id.monitoring_config_create).performClick()
        val run = started(a)!!
        assertEquals(MonitorRuningActivity::class.java.name, run.component!!.className)
        // The run intent carries the rate, area and auto choices as strings.
        assertEquals(listOf("0.3", "110101", "1"), listOf("rate", "areaId", "isAuto").map { run.getStringExtra(it) })
    }

    @Test
    fun othersGetTheMembersPromptForTheFastRateAndTheArea() {
        PreferencesUtil.saveValue("user_level", 0f)
        // A saved 0.3 interval does not apply to a non-member: the rate shows 10 s, and picking
        // the fast rate changes nothing.
        PreferencesUtil.saveValue("monitor__interval", "0.3")
        val extras = Intent().putExtra("type", "2").putExtra("info", """{"name":"Samba OG","desc":"黑白 41","img":""}""")
        val a = Robolectric.buildActivity(MonitoringConfigActivity::class.java, extras).setup().get()
        val rate = a.findViewById<TextView>(R.id.monitoring_config_rate)
        assertEquals("10s扫描1次", rate.text.toString())
        a.findViewById<View>(R.id.monitoring_config_rate_layout).performClick()
        a.window.decorView.findViewById<View>(R.id.monitoring_rate_05).performClick()
        assertEquals("10s扫描1次", rate.text.toString())
        // No dialog exists right after the tap; the members prompt is clicked only after frames
        // pass.
        assertEquals(null, ShadowDialog.getLatestDialog())
        frames(1000)
        clickInDialog("去开通")
        assertEquals(BuyActivity::class.java.name, started(a)!!.component!!.className)
        a.findViewById<View>(R.id.monitoring_config_area_layout).performClick()
        // The area picker still opens for non-members, and the area keeps its no-choice label
        // until one is made.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("不选择地区", a.findViewById<TextView>(R.id.monitoring_config_area).text.toString())
    }

    @Test
    fun theMonitorIsKeptForTheHomeToolAndItsSettingsForTheNextOne() {
        val extras = Intent().putExtra("type", "1").putExtra("itemId", "6789").putExtra("skuids", """["5001"]""")
            .putExtra("lastVids", """["1627207:101"]""").putExtra("sum", "1").putExtra("info", """{"name":"AJ1","desc":"红白 42","img":""}""")
            .putExtra("rate", "1.0").putExtra("areaId", "110101").putExtra("isAuto", "1").putExtra("configString", "频率:1s扫描1次 地区:北京")
        val run = Robolectric.buildActivity(MonitorRuningActivity::class.java, extras).setup().get()
        // Starting the run screen sets the shared task's rate to 1000 ms, from the rate extra of
        // 1.0 seconds.
        assertEquals(1000L, FloatBallTask.instance().rate)
        // A config built from the same extras shows the saved rate and buy settings.
        val conf = Robolectric.buildActivity(MonitoringConfigActivity::class.java, extras).setup().get()
        assertEquals(listOf("1s扫描1次", "自动"), listOf(R.id.monitoring_config_rate, R.id.monitoring_config_buy).map { conf.findViewById<TextView>(it).text.toString() })
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, HomeFragment()).commitNow()
        // Finds the view with the tool's label under row 0's root and returns its parent, the
        // clickable tool.
        fun tool() = find(act.findViewById<RecyclerView>(R.id.home_recyclerview).row(0).rootView, "自助监控")!!.parent as View
        tool().performClick()
        val again = started(act)!!
        assertEquals(MonitorRuningActivity::class.java.name, again.component!!.className)
        // While the task runs, the tool reopens the run screen with the same extras, and rate
        // comes back as 1.0.
        listOf("type", "itemId", "skuids", "lastVids", "sum", "info", "areaId", "isAuto", "configString")
            .forEach { assertEquals(it, extras.getStringExtra(it), again.getStringExtra(it)) }
        assertEquals("1.0", again.getStringExtra("rate"))

        // Stopping finishes the run screen, after which the tool opens the input screen instead.
        run.findViewById<View>(R.id.monitor_runing_stop).performClick()
        assertTrue(run.isFinishing)
        frames()
        tool().performClick()
        assertEquals(MonitoringInputActivity::class.java.name, started(act)!!.component!!.className)
    }
}
