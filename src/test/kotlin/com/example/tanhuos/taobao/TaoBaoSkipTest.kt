/*
 * Robolectric tests for the timed skip flow, run against StubServerRule. A pasted share link
 * reaches TaoBaoSkipInfoActivity, and TaoBaoSkipJDInfoActivity leads straight to
 * TaoBaoSkipActivity. The header of TaoBaoSkipActivity starts a countdown to a set time and, at
 * zero, starts an activity whose data is the product URL. The skip helper launches that screen
 * with one product row, an optional due time and a chosen time basis, and returns the activity
 * with its header; jumped and row read what an activity started. Tests change the stub server's
 * state and clock skew mid-test, and step the main looper with frames or idleUntil between clicks
 * and asserts.
 */
package com.example.tanhuos.taobao

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.api.ResponseBody
import com.example.tanhuos.idleUntil
import com.example.tanhuos.ui.taobao.*
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref

/** Timed skip (issue 10). */
@RunWith(RobolectricTestRunner::class)
class TaoBaoSkipTest {
    /**
     * The tests below change this server's short_links state and timeSkewMs directly.
     */
    @get:Rule val stub = StubServerRule()

    /** The skip screen of a JD product due in `minutes` (none: no time) on the given basis; gives its header. */
    private fun skip(minutes: Int?, basis: Int = 0): Pair<TaoBaoSkipActivity, View> {
        // The single row's skuid 100013 is the one the later tests expect in the opened product
        // URL.
        val intent = Intent().putExtra("type", "3").putExtra("resultArray", """[{"name":"袜","sum":"1","price":"59.00","skuid":"100013","img":""}]""")
        // The due time is now plus minutes, formatted to seconds, so 30 gives half an hour ahead
        // and 0 gives now; null leaves public_time out, so no time is set. minutes * 60_000L is a
        // Long, so large values do not overflow Int.
        if (minutes != null) intent.putExtra("public_time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() + minutes * 60_000L)))
        val a = launch(TaoBaoSkipActivity::class.java, intent)
        // row(0) forces a layout, so the header's view holder exists before its views are used.
        val header = a.findViewById<RecyclerView>(R.id.taobao_skip_recyclerview).row(0)
        // Clicks the basis-th child of the basis container; tests use 0 by default, and 1 and 2
        // with a server clock skew.
        header.findViewById<ViewGroup>(R.id.taobao_skip_header_basis).getChildAt(basis).performClick()
        // Advances 700 ms so the click is handled and the next click is not dropped by the 600 ms
        // click guard.
        frames()
        return a to header
    }

    /**
     * Peeks rather than consumes, so a test can check more than once; null while nothing has
     * started.
     */
    private fun jumped(a: TaoBaoSkipActivity) = shadowOf(a).peekNextStartedActivity()?.dataString

    /**
     * Parses resultArray as JSON and gives its first object; its asserted values are compared as
     * strings, so they must be JSON strings in the extra.
     */
    private fun row(i: Intent) = Gson().fromJson(i.getStringExtra("resultArray"), List::class.java)[0] as Map<*, *>

    @Test
    fun pastedCodeAndJdOptionOpenTheSkipScreen() {
        val input = launch(TaoBaoSkipInputActivity::class.java)
        val rv = input.findViewById<RecyclerView>(R.id.taobao_input_recyclerview)
        rv.row(0).findViewById<EditText>(R.id.input_header_edit_text).setText("【淘宝】 https://m.tb.cn/h5AbCd 复制")
        rv.row(0).click(R.id.input_header_search)
        // Waits until the search has started the next activity; started(input) below then consumes
        // that intent.
        idleUntil { shadowOf(input).peekNextStartedActivity() != null }
        // The input screen's started intent launches the info screen, which loads goods from the
        // stub until the name shows.
        val info = launch(TaoBaoSkipInfoActivity::class.java, started(input))
        idleUntil { info.text(R.id.taobao_info_goods_name).isNotEmpty() }
        info.click(R.id.taobao_info_next)
        assertEquals(listOf("6789", "5001", "1"), row(started(info)!!).let { listOf(it["itemid"], it["skuid"], it["sum"]) })
        // The page this link resolves to has id=6790, the value the itemId assert below expects.
        stub.server.state["short_links"].asJsonObject.addProperty("hLast", "https://item.taobao.com/item.htm?spm=a1&id=6790")
        rv.row(0).findViewById<EditText>(R.id.input_header_edit_text).setText("https://m.tb.cn/hLast 复制")
        // Lets the 600 ms click guard pass before searching again.
        frames()
        rv.row(0).click(R.id.input_header_search)
        // A toast also ends the wait, so a lookup that fails makes the assert below fail on null
        // instead of timing out.
        idleUntil { shadowOf(input).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null }
        assertEquals("6790", started(input)?.getStringExtra("itemId"))

        val jd = launch(TaoBaoSkipJDInfoActivity::class.java, Intent().putExtra("title", "Dunk").putExtra("price", "799.00").putExtra("image", "")
            .putExtra("array", """[{"skuId":"100012","1":"黑白","2":"42","3":""},{"skuId":"100014","1":"黑白","2":"43","3":""}]"""))
        jd.findViewById<ViewGroup>(R.id.taobao_info_view).getChildAt(2).performClick()
        jd.click(R.id.taobao_info_delete)
        jd.click(R.id.taobao_info_add)
        // Delete is expected to be enabled once add has raised the count.
        assertTrue(jd.findViewById<View>(R.id.taobao_info_delete).isEnabled)
        jd.click(R.id.taobao_info_next)
        val skip = started(jd)!!
        // Unlike the pasted-link path, the JD path starts the skip screen directly.
        assertEquals(TaoBaoSkipActivity::class.java.name, skip.component!!.className)
        assertEquals(listOf("100014", "2"), row(skip).let { listOf(it["skuid"], it["sum"]) })
    }

    @Test
    fun startNeedsATimeWhichThePickersSet() {
        val (a, header) = skip(null)
        header.click(R.id.taobao_skip_header_start_task)
        assertEquals("请设置跳转时间", ShadowToast.getTextOfLatestToast())
        header.click(R.id.taobao_skip_header_time)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.taobao_skip_date_picker_layout).visibility)
        // DatePicker months count from 0, so 0 is January and shows as 01.
        a.findViewById<DatePicker>(R.id.taobao_skip_date_picker).updateDate(2030, 0, 2)
        a.click(R.id.taobao_skip_date_picker_done)
        a.findViewById<TimePicker>(R.id.taobao_skip_time_picker).apply { hour = 9; minute = 5 }
        a.click(R.id.taobao_skip_time_picker_done)
        frames()
        assertEquals("跳转时间：2030/01/02 09:05", header.text(R.id.taobao_skip_header_time))
        // An empty resultArray is enough for the header to show the preset time.
        val b = launch(TaoBaoSkipActivity::class.java, Intent().putExtra("type", "3").putExtra("resultArray", "[]").putExtra("public_time", "2030-01-02 09:05"))
        assertEquals("跳转时间：2030/01/02 09:05", b.findViewById<RecyclerView>(R.id.taobao_skip_recyclerview).row(0).text(R.id.taobao_skip_header_time))
    }

    @Test
    fun countdownRunsRestartStopsItAndZeroOpensTheProduct() {
        val (a, header) = skip(30)
        header.click(R.id.taobao_skip_header_start_task)
        frames()
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.taobao_skip_header_down_time).visibility)
        // Only the leading field is fixed; the server-time test below expects 00:29 for 29 min 59
        // s, so the text begins with hours.
        assertEquals("00:", header.text(R.id.taobao_skip_header_down_time_text).take(3))
        header.click(R.id.taobao_skip_header_restart)
        // Restart asks for confirmation, and clickInDialog presses the dialog's confirm text.
        clickInDialog("确定")
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.taobao_skip_header_config).visibility)
        // No product page was started, so the countdown stopped before any jump.
        assertNull(jumped(a))

        val (b, header2) = skip(0)
        header2.click(R.id.taobao_skip_header_start_task)
        frames()
        assertEquals("https://item.m.jd.com/product/100013.html", jumped(b))
    }

    @Test
    fun networkAndPlatformTimeAndDeviationCorrectTheCountdown() {
        stub.server.timeSkewMs = 10 * 60_000L
        for (basis in 1..2) {
            val (a, header) = skip(3, basis)
            header.click(R.id.taobao_skip_header_start_task)
            // frames(50) inside the condition moves the looper clock, so timers can fire between
            // checks.
            idleUntil { frames(50); jumped(a) != null }
        }
        stub.server.timeSkewMs = 0
        val (a, header) = skip(3)
        (a.findViewById<RecyclerView>(R.id.taobao_skip_recyclerview).adapter as TaoBaoSkipAdpter).deviationText = "提前600000毫秒"
        // The deviation was set on the adapter just above rather than through its input; 600000
        // ms, ten minutes, exceeds the three minutes left, so the jump is due at once.
        header.click(R.id.taobao_skip_header_start_task)
        frames()
        assertEquals("https://item.m.jd.com/product/100013.html", jumped(a))
    }

    @Test
    fun serverTimesEndingInZerosCountFromTheServer() {
        val (a, header) = skip(null)
        // Builds the start callback outside a click, with a Ref holding the header, so the
        // handlers can be called without a request.
        val outer = StartClickCallback(a.findViewById<RecyclerView>(R.id.taobao_skip_recyclerview).adapter as TaoBaoSkipAdpter, Ref.ObjectRef<View>().apply { element = header })
        for (ms in listOf(1_700_000_000_120L, 1_700_000_000_000L)) {
            // The target is 1_799_000 ms, 29 min 59 s, after the server time, so counting from ms
            // shows 00:29.
            val t = ms + 1_799_000
            for (handler in listOf(SkipResponseHandler2(outer, t), SkipResponseHandler3(outer, t), SkipResponseHandler4(outer, t))) {
                handler(ResponseBody(0, """{"serverTime":$ms}"""))
                frames(50)
                assertEquals("00:29", header.text(R.id.taobao_skip_header_down_time_text).take(5))
            }
        }
    }

    @Test
    fun brandPickerAndItsLateListKeepToTheirPlatform() {
        val input = launch(TaoBaoSkipInputActivity::class.java)
        val rv = input.findViewById<RecyclerView>(R.id.taobao_input_recyclerview)
        val adapter = rv.adapter as TaoBaoSkipInputAdpter
        // Reads the first column of the latest dialog, which the picker stub puts in its
        // optionspicker container; null while no dialog is open.
        val picker = { ShadowDialog.getLatestDialog()?.findViewById<ViewGroup>(R.id.optionspicker)?.getChildAt(0) as NumberPicker? }
        idleUntil { adapter.listMap["1"]!!.size() > 0 && adapter.listMap["3"]!!.size() > 0 }
        // Retries the click on each pass, with frames() between, until a picker with three entries
        // shows.
        idleUntil { frames(); rv.row(0).click(R.id.input_header_brand); picker()?.displayedValues?.size == 3 }
        picker()!!.value = 2
        // Setting value does not call NumberPicker's change listener, so it is called by hand to
        // record the choice that tv_finish returns.
        shadowOf(picker()).onValueChangeListener.onValueChange(picker(), 0, 2)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_finish).performClick()
        rv.row(0).findViewById<ViewGroup>(R.id.skip_type_container).getChildAt(2).performClick()
        idleUntil { adapter.listMap["1"]!!.size() == 1 }
        // Adapter positions from 1 on are the item rows after the header.
        assertEquals(listOf("Dunk Low Panda"), (1 until adapter.itemCount).map { rv.row(it).text(R.id.input_item_name) })
        idleUntil { frames(); rv.row(0).click(R.id.input_header_brand); picker()?.displayedValues?.toList() == listOf("全部", "京东自营球鞋") }
    }
}
