package com.example.tanhuos.taobao

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.idleUntil
import com.example.tanhuos.ui.taobao.*
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** Flash link, product info, BP link and cart (issue 9). */
@RunWith(RobolectricTestRunner::class)
class TaoBaoInputTest {
    @get:Rule val stub = StubServerRule()

    private fun input(): Pair<TaoBaoInputActivity, RecyclerView> {
        val a = Robolectric.buildActivity(TaoBaoInputActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.taobao_input_recyclerview)
        idleUntil { rv.adapter!!.itemCount > 1 }
        return a to rv
    }

    private fun search(rv: RecyclerView, text: String) {
        rv.row(0).findViewById<EditText>(R.id.input_header_edit_text).setText(text)
        rv.row(0).findViewById<View>(R.id.input_header_search).performClick()
    }

    private fun rowNames(rv: RecyclerView) = (1 until rv.adapter!!.itemCount).map { rv.row(it).findViewById<TextView>(R.id.input_item_name).text.toString() }

    @Test
    fun platformTabsSwitchListsAndHistoryIsForMembers() {
        val (a, rv) = input()
        assertEquals(listOf("Air Jordan 1 High OG", "Samba OG"), rowNames(rv))
        rv.row(0).findViewById<ViewGroup>(R.id.skip_type_container).getChildAt(2).performClick()
        assertEquals("输入京东商品链接", rv.row(0).findViewById<EditText>(R.id.input_header_edit_text).hint)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.taobao_input_cart_layout).visibility)
        idleUntil { rowNames(rv) == listOf("Dunk Low Panda") }

        rv.row(0).findViewById<View>(R.id.type_history).performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(listOf("Dunk Low Panda"), rowNames(rv))
        PreferencesUtil.saveValue("user_level", 1f)
        frames()
        rv.row(0).findViewById<View>(R.id.type_history).performClick()
        assertEquals(View.GONE, rv.row(0).findViewById<View>(R.id.input_header_brand).visibility)
        assertEquals(1, rv.adapter!!.itemCount - 1)
    }

    @Test
    fun pastedCodesAndJdLinksOpenTheirInfoScreens() {
        val (a, rv) = input()
        search(rv, "没有链接的口令")
        idleUntil { ShadowToast.getTextOfLatestToast() == "淘口令不可用" }
        stub.server.state["short_links"].asJsonObject.addProperty("zQ1", "7001")
        frames()
        search(rv, "【淘宝】好物 https://m.tb.cn/zQ1 复制")
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        val info = started(a)!!
        assertEquals(TaoBaoInfoActivity::class.java.name, info.component!!.className)
        assertEquals("7001", info.getStringExtra("itemId"))

        a.getJDHtml("https://www.jd.com/list.html")
        assertEquals("京东链接不可用", ShadowToast.getTextOfLatestToast())
        val page = URL("http://127.0.0.1:${stub.server.port}/item.m.jd.com/product/100012.html").readText()
        a.JsObject(a).getHtml(page, "100012")
        val jd = started(a)!!
        assertEquals(TaoBaoJDInfoActivity::class.java.name, jd.component!!.className)
        assertEquals("799.00", jd.getStringExtra("price"))
        assertTrue(jd.getStringExtra("array")!!.contains("100014"))
        idleUntil { stub.server.lastBodies["/user/ecom_his"]?.get("item_id") == "https://item.m.jd.com/product/100012.html" }
    }

    @Test
    fun copiedLinkIsOfferedAndFillsTheInput() {
        val text = "【淘宝】 https://m.tb.cn/h5AbCd 复制"
        (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))
        val (a, rv) = input()
        val offer = started(a)!!
        val copy = Robolectric.buildActivity(TaoBaoCopyActivity::class.java, offer).setup().get()
        copy.findViewById<View>(R.id.plain_button).performClick()
        assertEquals(1, shadowOf(copy).resultCode)
        shadowOf(a).receiveResult(offer, 1, shadowOf(copy).resultIntent)
        assertEquals(text, rv.row(0).findViewById<EditText>(R.id.input_header_edit_text).text.toString())
    }

    @Test
    fun bpLinksOfTaobaoAndJdItemsAreCopied() {
        val infoIntent = Intent().putExtra("itemId", "6789").putExtra("type", "1")
        val info = Robolectric.buildActivity(TaoBaoInfoActivity::class.java, infoIntent).setup().get()
        idleUntil { info.findViewById<TextView>(R.id.taobao_info_goods_name).text.isNotEmpty() }
        info.findViewById<RelativeLayout>(R.id.taobao_info_view).getChildAt(1).performClick()
        info.findViewById<View>(R.id.taobao_info_add).performClick()
        info.findViewById<View>(R.id.taobao_info_next).performClick()
        val bp = Robolectric.buildActivity(TaoBaoBPSingleActivity::class.java, started(info)).setup().get()
        bp.findViewById<View>(R.id.taobao_bp_single_copy).performClick()
        assertEquals("https://h5.m.taobao.com/cart/order.html?itemId=6789&item_num_id=6789&_input_charset=utf-8&buyNow=true&v=0&skuId=5002&quantity=2", clipText())

        val jdIntent = Intent().putExtra("array", "[]").putExtra("skuid", "100013").putExtra("title", "Nike 运动袜")
            .putExtra("price", "59.00").putExtra("image", "https://m.360buyimg.com/mobilecms/jfs/t1/sock.jpg")
        val jd = Robolectric.buildActivity(TaoBaoJDInfoActivity::class.java, jdIntent).setup().get()
        jd.findViewById<View>(R.id.taobao_info_next).performClick()
        val jdbp = Robolectric.buildActivity(TaoBaoJDBPActivity::class.java, started(jd)).setup().get()
        jdbp.findViewById<View>(R.id.taobao_bp_single_copy).performClick()
        assertEquals("https://p.m.jd.com/norder/order.action?wareId=100013&wareNum=1&enterOrder=true", clipText())
    }

    @Test
    fun cartKeepsQuantitiesRemovesSelectedAndGoesOnToSkip() {
        val info = Robolectric.buildActivity(TaoBaoInfoActivity::class.java, Intent().putExtra("itemId", "6790").putExtra("type", "2")).setup().get()
        idleUntil { info.findViewById<TextView>(R.id.taobao_info_goods_name).text.isNotEmpty() }
        repeat(2) { info.findViewById<View>(R.id.taobao_info_add_cart).performClick(); frames() }
        val (a, _) = input()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.taobao_input_cart_dot).visibility)

        val cart = Robolectric.buildActivity(TaoBaoCartActivity::class.java, Intent().putExtra("type", "1")).setup().get()
        val rv = cart.findViewById<RecyclerView>(R.id.taobao_cart_recyclerview)
        rv.row(1).findViewById<View>(R.id.taobao_cart_item_add).performClick()
        assertEquals("2", (Gson().fromJson(PreferencesUtil.getString("bp_cart"), List::class.java)[1] as Map<*, *>)["sum"])
        rv.row(0).performClick()
        cart.findViewById<View>(R.id.taobao_cart_manage).performClick()
        clickInDialog("删除")
        assertEquals(1, Gson().fromJson(PreferencesUtil.getString("bp_cart"), List::class.java).size)
        rv.row(0).performClick()
        cart.findViewById<View>(R.id.taobao_cart_next).performClick()
        val skip = started(cart)!!
        assertEquals(TaoBaoSkipActivity::class.java.name, skip.component!!.className)
        assertEquals("[\"0\"]", skip.getStringExtra("selecteds"))
        val s = Robolectric.buildActivity(TaoBaoSkipActivity::class.java, skip).setup().get()
        assertEquals("Samba OG", s.findViewById<RecyclerView>(R.id.taobao_skip_recyclerview).row(1).findViewById<TextView>(R.id.taobao_skip_item_title).text)
    }
}
