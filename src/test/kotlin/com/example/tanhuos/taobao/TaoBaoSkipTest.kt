package com.example.tanhuos.taobao

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.idleUntil
import com.example.tanhuos.ui.taobao.*
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/** Timed skip (issue 10). */
@RunWith(RobolectricTestRunner::class)
class TaoBaoSkipTest {
    @get:Rule val stub = StubServerRule()

    private val jdRow = """[{"name":"Nike 运动袜","sum":"1","price":"59.00","skuid":"100013","img":""}]"""

    /** The skip screen for a JD product at public_time minutes from now; gives its header. */
    private fun skip(minutes: Int?, basis: Int = 0): Pair<TaoBaoSkipActivity, View> {
        val intent = Intent().putExtra("type", "3").putExtra("resultArray", jdRow)
        if (minutes != null) intent.putExtra("public_time",
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() + minutes * 60_000L)))
        val a = Robolectric.buildActivity(TaoBaoSkipActivity::class.java, intent).setup().get()
        val header = a.findViewById<RecyclerView>(R.id.taobao_skip_recyclerview).row(0)
        (header.findViewById<android.view.ViewGroup>(R.id.taobao_skip_header_basis)).getChildAt(basis).performClick()
        return a to a.findViewById<RecyclerView>(R.id.taobao_skip_recyclerview).row(0)
    }

    private fun jumped(a: TaoBaoSkipActivity) = shadowOf(a).peekNextStartedActivity()?.dataString

    @Test
    fun pastedCodeAndJdOptionOpenTheSkipScreen() {
        val input = Robolectric.buildActivity(TaoBaoSkipInputActivity::class.java).setup().get()
        val rv = input.findViewById<RecyclerView>(R.id.taobao_input_recyclerview)
        rv.row(0).findViewById<EditText>(R.id.input_header_edit_text).setText("【淘宝】 https://m.tb.cn/h5AbCd 复制")
        rv.row(0).findViewById<View>(R.id.input_header_search).performClick()
        idleUntil { shadowOf(input).peekNextStartedActivity() != null }
        val info = Robolectric.buildActivity(TaoBaoSkipInfoActivity::class.java, started(input)).setup().get()
        idleUntil { info.findViewById<TextView>(R.id.taobao_info_goods_name).text.isNotEmpty() }
        info.findViewById<View>(R.id.taobao_info_next).performClick()
        val row = Gson().fromJson(started(info)!!.getStringExtra("resultArray"), List::class.java)[0] as Map<*, *>
        assertEquals(listOf("6789", "5001", "1"), listOf(row["itemid"], row["skuid"], row["sum"]))

        val jd = Robolectric.buildActivity(TaoBaoSkipJDInfoActivity::class.java, Intent().putExtra("array",
            """[{"skuId":"100012","1":"黑白","2":"42","3":""},{"skuId":"100014","1":"黑白","2":"43","3":""}]""")
            .putExtra("title", "Dunk").putExtra("price", "799.00").putExtra("image", "")).setup().get()
        jd.findViewById<android.widget.RelativeLayout>(R.id.taobao_info_view).getChildAt(2).performClick()
        jd.findViewById<View>(R.id.taobao_info_add).performClick()
        jd.findViewById<View>(R.id.taobao_info_next).performClick()
        val skip = started(jd)!!
        assertEquals(TaoBaoSkipActivity::class.java.name, skip.component!!.className)
        val jdRow = Gson().fromJson(skip.getStringExtra("resultArray"), List::class.java)[0] as Map<*, *>
        assertEquals(listOf("100014", "2"), listOf(jdRow["skuid"], jdRow["sum"]))
    }

    @Test
    fun startNeedsATimeWhichThePickersSet() {
        val (a, header) = skip(null)
        header.findViewById<View>(R.id.taobao_skip_header_start_task).performClick()
        assertEquals("请设置跳转时间", ShadowToast.getTextOfLatestToast())
        header.findViewById<View>(R.id.taobao_skip_header_time).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.taobao_skip_date_picker_layout).visibility)
        a.findViewById<android.widget.DatePicker>(R.id.taobao_skip_date_picker).updateDate(2030, 0, 2)
        a.findViewById<View>(R.id.taobao_skip_date_picker_done).performClick()
        a.findViewById<android.widget.TimePicker>(R.id.taobao_skip_time_picker).apply { hour = 9; minute = 5 }
        a.findViewById<View>(R.id.taobao_skip_time_picker_done).performClick()
        frames()
        assertEquals("跳转时间：2030/01/02 09:05", a.findViewById<RecyclerView>(R.id.taobao_skip_recyclerview).row(0)
            .findViewById<TextView>(R.id.taobao_skip_header_time).text.toString())
    }

    @Test
    fun countdownRunsRestartStopsItAndZeroOpensTheProduct() {
        val (a, header) = skip(30)
        frames()
        header.findViewById<View>(R.id.taobao_skip_header_start_task).performClick()
        frames()
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.taobao_skip_header_down_time).visibility)
        assertEquals("00:", header.findViewById<TextView>(R.id.taobao_skip_header_down_time_text).text.take(3))
        header.findViewById<View>(R.id.taobao_skip_header_restart).performClick()
        clickInDialog("确定")
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.taobao_skip_header_config).visibility)
        assertNull(jumped(a))

        val (b, header2) = skip(0)
        frames()
        header2.findViewById<View>(R.id.taobao_skip_header_start_task).performClick()
        frames()
        assertEquals("https://item.m.jd.com/product/100013.html", jumped(b))
    }

    @Test
    fun networkAndPlatformTimeAndDeviationCorrectTheCountdown() {
        stub.server.timeSkewMs = 10 * 60_000L
        for (basis in 1..2) {
            val (a, header) = skip(3, basis)
            frames()
            header.findViewById<View>(R.id.taobao_skip_header_start_task).performClick()
            idleUntil { frames(50); jumped(a) != null }
        }
        stub.server.timeSkewMs = 0
        val (a, header) = skip(3)
        a.findViewById<RecyclerView>(R.id.taobao_skip_recyclerview).adapter.let { (it as TaoBaoSkipAdpter).deviationText = "提前600000毫秒" }
        frames()
        header.findViewById<View>(R.id.taobao_skip_header_start_task).performClick()
        frames()
        assertEquals("https://item.m.jd.com/product/100013.html", jumped(a))
    }
}
