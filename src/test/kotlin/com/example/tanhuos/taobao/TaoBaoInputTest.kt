/*
 * Drives the product input, info, BP link, cart and skip screens under Robolectric against the
 * stub server. The input screen's RecyclerView has a header at row 0, holding the search box,
 * platform tabs, brand picker and history button, with product rows from row 1 on. input, search
 * and names work that header and read those rows. Tests set up the stub's state, preferences and
 * the clipboard, then check started intents, copied link text, toasts, and the cart kept as JSON
 * under "bp_cart". Started intents are read from each activity's shadow, and launches are chained
 * by passing one screen's intent to the next.
 */
package com.example.tanhuos.taobao

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.idleUntil
import com.example.tanhuos.radar.settle
import com.example.tanhuos.ui.taobao.*
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** Flash link, product info, BP link and cart (issue 9). */
@RunWith(RobolectricTestRunner::class)
class TaoBaoInputTest {
    /**
     * Tests read and change the stub's JSON state, its recorded request bodies and its port
     * through this rule.
     */
    @get:Rule val stub = StubServerRule()

    private fun input(): Pair<TaoBaoInputActivity, RecyclerView> {
        val a = launch(TaoBaoInputActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.taobao_input_recyclerview)
        // Waiting for more than one item means product rows have arrived below the header.
        idleUntil { rv.adapter!!.itemCount > 1 }
        return a to rv
    }

    private fun search(rv: RecyclerView, text: String) {
        rv.row(0).findViewById<EditText>(R.id.input_header_edit_text).setText(text)
        rv.row(0).click(R.id.input_header_search)
    }

    /**
     * The range starts at row 1 to skip the header; with three items it reads rows 1 and 2.
     */
    private fun names(rv: RecyclerView) = (1 until rv.adapter!!.itemCount).map { rv.row(it).text(R.id.input_item_name) }

    /**
     * The cart is stored as a JSON list of objects, and Gson turns each one into a map; "sum"
     * values compare as the strings stored.
     */
    private fun cart() = Gson().fromJson(PreferencesUtil.getString("bp_cart"), List::class.java).map { it as Map<*, *> }

    @Test
    fun platformTabsBrandFilterAndMembersHistory() {
        val (a, rv) = input()
        assertEquals(listOf("Air Jordan 1 High OG", "Samba OG"), names(rv))
        // Returns the first child of the options picker in the latest dialog, or null while no
        // such dialog is open.
        val picker = { ShadowDialog.getLatestDialog()?.findViewById<ViewGroup>(R.id.optionspicker)?.getChildAt(0) as NumberPicker? }
        // The brand list must load first, so each pass draws frames and clicks again until a
        // picker with three values appears.
        idleUntil { frames(); rv.row(0).click(R.id.input_header_brand); picker()?.displayedValues?.size == 3 }
        picker()!!.value = 2
        // NumberPicker.setValue does not notify its listener, so the listener is called by hand
        // with the new value.
        shadowOf(picker()).onValueChangeListener.onValueChange(picker(), 0, 2)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_finish).performClick()
        // JD is chosen before the filtered list arrives: the list stays Taobao's.
        val tab = { i: Int -> rv.row(0).findViewById<ViewGroup>(R.id.skip_type_container).getChildAt(i).performClick() }
        tab(2)
        settle()
        // After settling, tab 2 shows its own list, and going back to tab 0 shows the
        // brand-filtered list under the chosen brand.
        assertEquals(listOf("Dunk Low Panda"), names(rv))
        tab(0)
        assertEquals(listOf("Samba OG"), names(rv))
        assertEquals("adidas官方旗舰店", rv.row(0).text(R.id.input_header_brand))
        tab(2)
        assertEquals("输入京东商品链接", rv.row(0).findViewById<EditText>(R.id.input_header_edit_text).hint)
        // On tab 2 the search hint changes and the cart is hidden.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.taobao_input_cart_layout).visibility)
        search(rv, "https://item.jd.com/?id=100012")
        // The product id 100012 is read from the link's id parameter and passed on as skuCode.
        assertEquals("100012", started(a)!!.getStringExtra("skuCode"))

        rv.row(0).click(R.id.type_history)
        // For a user without a level, the history button only raises an alert dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // Once user_level is 1, the same button opens the history, which hides the brand picker.
        PreferencesUtil.saveValue("user_level", 1f)
        frames()
        rv.row(0).click(R.id.type_history)
        assertEquals(View.GONE, rv.row(0).findViewById<View>(R.id.input_header_brand).visibility)
        assertEquals(listOf("Dunk Low Panda"), names(rv))
    }

    @Test
    fun pastedCodesAndJdLinksOpenTheirInfoScreens() {
        // The link's query has spm_id before id, and clicking the row yields itemId 6789, so the
        // value comes from the id parameter.
        stub.server.state["bp_list"].asJsonArray[0].asJsonObject.add("link_urls", Gson().toJsonTree(listOf("https://item.taobao.com/item.htm?spm_id=a1&id=6789&sku=1")))
        val (a, rv) = input()
        rv.row(1).performClick()
        assertEquals("6789", started(a)!!.getStringExtra("itemId"))
        search(rv, "没有链接的口令")
        idleUntil { ShadowToast.getTextOfLatestToast() == "淘口令不可用" }
        // The stub maps the short code zQ1 to the item id 7001, so a pasted code containing that
        // short link resolves to 7001.
        stub.server.state["short_links"].asJsonObject.addProperty("zQ1", "7001")
        frames()
        search(rv, "【淘宝】好物 https://m.tb.cn/zQ1 复制")
        // peekNextStartedActivity waits without consuming, leaving the intent for started to read.
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        val info = started(a)!!
        assertEquals(TaoBaoInfoActivity::class.java.name, info.component!!.className)
        assertEquals("7001", info.getStringExtra("itemId"))
        // A resolved link whose id comes last.
        stub.server.state["short_links"].asJsonObject.addProperty("zQ2", "https://item.taobao.com/item.htm?ut_sk=1.app&id=7002")
        frames()
        search(rv, "【淘宝】 https://m.tb.cn/zQ2 复制")
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("7002", started(a)!!.getStringExtra("itemId"))

        a.getJDHtml("https://www.jd.com/list.html")
        // A link with no product id gives the unusable-link toast.
        assertEquals("京东链接不可用", ShadowToast.getTextOfLatestToast())
        // The product page is fetched from the stub and handed straight to getHtml with its id,
        // which yields the price and the sibling sku 100014 in the started intent.
        a.JsObject(a).getHtml(URL("http://127.0.0.1:${stub.server.port}/item.m.jd.com/product/100012.html").readText(), "100012")
        val jd = started(a)!!
        assertEquals(TaoBaoJDInfoActivity::class.java.name, jd.component!!.className)
        assertEquals("799.00", jd.getStringExtra("price"))
        assertTrue(jd.getStringExtra("array")!!.contains("100014"))
        // Opening the product also posts its mobile page URL as item_id to the history endpoint.
        idleUntil { stub.server.lastBodies["/user/ecom_his"]?.get("item_id") == "https://item.m.jd.com/product/100012.html" }
    }

    @Test
    fun copiedLinkIsOfferedAndFillsTheInput() {
        val text = "【淘宝】 https://m.tb.cn/h5AbCd 复制"
        (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))
        val (a, rv) = input()
        val offer = started(a)!!
        val copy = launch(TaoBaoCopyActivity::class.java, offer)
        copy.click(R.id.plain_button)
        assertEquals(1, shadowOf(copy).resultCode)
        // The copy screen's result is handed back by hand with receiveResult; result code 1 fills
        // the search box with the copied text.
        shadowOf(a).receiveResult(offer, 1, shadowOf(copy).resultIntent)
        assertEquals(text, rv.row(0).text(R.id.input_header_edit_text))
    }

    @Test
    fun bpLinksOfTaobaoAndJdItemsAreCopied() {
        val info = launch(TaoBaoInfoActivity::class.java, Intent().putExtra("itemId", "6789").putExtra("type", "1"))
        idleUntil { info.text(R.id.taobao_info_goods_name).isNotEmpty() }
        // Choosing the second option and pressing add once gives skuId 5002 and quantity 2 in the
        // copied link below.
        info.findViewById<ViewGroup>(R.id.taobao_info_view).getChildAt(1).performClick()
        info.click(R.id.taobao_info_add)
        info.click(R.id.taobao_info_next)
        launch(TaoBaoBPSingleActivity::class.java, started(info)).click(R.id.taobao_bp_single_copy)
        assertEquals("https://h5.m.taobao.com/cart/order.html?itemId=6789&item_num_id=6789&_input_charset=utf-8&buyNow=true&v=0&skuId=5002&quantity=2", clipText())

        val jd = launch(TaoBaoJDInfoActivity::class.java, Intent().putExtra("array", "[]").putExtra("skuid", "100013")
            .putExtra("title", "Nike 运动袜").putExtra("price", "59.00").putExtra("image", ""))
        jd.click(R.id.taobao_info_delete)
        jd.click(R.id.taobao_info_next)
        launch(TaoBaoJDBPActivity::class.java, started(jd)).click(R.id.taobao_bp_single_copy)
        // After the delete click, the link carries a count of 1.
        assertEquals("https://p.m.jd.com/norder/order.action?wareId=100013&wareNum=1&enterOrder=true", clipText())
    }

    @Test
    fun cartKeepsQuantitiesRemovesSelectedAndGoesOnToSkip() {
        val info = launch(TaoBaoInfoActivity::class.java, Intent().putExtra("itemId", "6790").putExtra("type", "2"))
        idleUntil { info.text(R.id.taobao_info_goods_name).isNotEmpty() }
        // Each add is followed by frames so the cart write lands before the next click.
        repeat(2) { info.click(R.id.taobao_info_add_cart); frames() }
        assertEquals(View.VISIBLE, input().first.findViewById<View>(R.id.taobao_input_cart_dot).visibility)

        val cart = launch(TaoBaoCartActivity::class.java, Intent().putExtra("type", "1"))
        val rv = cart.findViewById<RecyclerView>(R.id.taobao_cart_recyclerview)
        rv.row(1).click(R.id.taobao_cart_item_add)
        // The plus on row 1 leaves the sums at 1 and 2.
        assertEquals(listOf("1", "2"), cart().map { it["sum"] })
        rv.row(0).performClick()
        cart.click(R.id.taobao_cart_manage)
        clickInDialog("删除")
        // Deleting the selected row 0 leaves only the row whose sum is 2.
        assertEquals(listOf("2"), cart().map { it["sum"] })
        frames()
        rv.row(0).performClick()
        cart.click(R.id.taobao_cart_next)
        val skip = started(cart)!!
        // selecteds lists the index of each selected row as a JSON string array; here only index 0
        // is selected.
        assertEquals("[\"0\"]", skip.getStringExtra("selecteds"))
        assertEquals("Samba OG", launch(TaoBaoSkipActivity::class.java, skip).findViewById<RecyclerView>(R.id.taobao_skip_recyclerview).row(1).text(R.id.taobao_skip_item_title))
    }
}
