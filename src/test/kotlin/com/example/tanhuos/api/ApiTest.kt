/*
 * Checks the HTTP layer against a stub server started fresh for each test by StubServerRule.
 * Requests are fired from the test thread, and idleUntil turns the main looper until the expected
 * number of answers has arrived. Only then are values asserted, both from the answers kept in got
 * and from the server's recorded state. keep also notes any callback that ran off the main thread,
 * and each test that uses it expects that list to stay empty.
 */
package com.example.tanhuos.api

import android.os.Looper
import com.example.tanhuos.StubServerRule
import com.example.tanhuos.api.model.CalendarData
import com.example.tanhuos.api.model.CalendarItemData
import com.example.tanhuos.api.model.ChannelClassData
import com.example.tanhuos.api.model.ChannelClassList
import com.example.tanhuos.api.model.RadarChannelListData
import com.example.tanhuos.api.model.RadarListData
import com.example.tanhuos.api.model.UserInfoData
import com.example.tanhuos.idleUntil
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.rayhahah.library.core.EHttp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * A new server for each test means state written in one test, such as shield counts or
     * history, never reaches the next.
     */
    @get:Rule val stub = StubServerRule()
    /**
     * Tests wait on the size of this map, so every name passed to keep must be different.
     */
    private val got = mutableMapOf<String, Any>()
    private val offMain = mutableListOf<String>()

    /** A success callback that keeps the answer under [name] and notes a call off the main thread. */
    private fun <T> keep(name: String): (T) -> Unit = {
        if (Looper.myLooper() != Looper.getMainLooper()) offMain.add(name)
        got[name] = it as Any
    }

    /**
     * The casts of got entries to List and Map are unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    @Test
    fun eachHttpHelpsFormReachesTheServerAndAnswersOnTheMainThread() {
        val h = HttpHelps.get()
        h.get("/user/customize", hashMapOf("key" to "home_banner")).success(keep("get"))
        h.getJsonObject("/user/draw_sms").success(keep("getJsonObject"))
        h.put("/user/area", hashMapOf("areas" to "5,17")).success(keep("put"))
        h.post("/radar/shield", hashMapOf("product_id" to "p1")).success(keep("post"))
        h.put_json("/user/", hashMapOf("begin_push" to "-1", "end_push" to "-1")).success(keep("put_json"))
        h.putJsonObject("/user/ecom_his", hashMapOf("name" to "Samba", "img_url" to "", "price" to "899",
            "currency_unit" to "CNY", "item_id" to "6790", "platform_class" to "2")).success(keep("putJsonObject"))
        h.getVerCode("13800005678", "login").success(keep("getVerCode"))
        EHttp(h.requestTaoBaoShortUrl("https://m.tb.cn/h5AbCd")).go<ResponseBody>(keep("short"))
        // Eight requests under eight names; the wait fails after idleUntil's default 10 s.
        idleUntil { got.size == 8 }
        assertEquals(emptyList<String>(), offMain)

        val server = stub.server
        // The second customize entry holds a JSON string whose app_link is "channel".
        assertTrue(((got["get"] as List<Map<String, Any>>)[1]["value"] as String).contains("\"app_link\":\"channel\""))
        assertEquals(2, (got["getJsonObject"] as JsonObject)["data"].asJsonArray.size())
        // The server records the followed areas parsed from "5,17".
        assertEquals(listOf(5, 17), server.followedAreaIds)
        assertEquals("2", server.user["shield_num"].asString)
        assertEquals("-1", server.user["end_push"].asString)
        // The ecom history sent above is stored by the server, with its item_id as the first
        // entry.
        assertEquals("6790", server.state["ecom_his"].asJsonArray[0].asJsonObject["item_id"].asString)
        assertEquals("13800005678", (got["getVerCode"] as Map<String, String>)["phone"])
        // The short link resolves to a body whose text includes id=6789 between & separators.
        assertTrue((got["short"] as ResponseBody).data.contains("&id=6789&"))
    }

    @Test
    fun eachApiFunctionGetsItsParsedAnswerOnTheMainThread() {
        // The code is requested first and awaited on its own, because loginToken needs the code
        // the stub stored for that phone.
        Api.getVerCode("13800005678", "login").success(keep("getVerCode"))
        idleUntil { "getVerCode" in got }
        val code = stub.server.state["vercodes"].asJsonObject["13800005678"].asString
        Api.loginToken("13800005678", code, null, null).success(keep("loginToken"))
        Api.getRadarChannelsBook().success(keep("book"))
        Api.getRadarChannelClass().success(keep("class"))
        Api.getChannelList(null, 1).success(keep("channels"))
        Api.getRadarHistory(listOf("101"), "2").success(keep("history"))
        Api.getUserInfo().success(keep("user"))
        val now = Calendar.getInstance()
        // Calendar months start at 0, hence +1: January is sent as "1".
        Api.getCalendarData(now.get(Calendar.YEAR).toString(), (now.get(Calendar.MONTH) + 1).toString(), listOf("1"), true)
            .success(keep("calendar"))
        Api.getBpList().success(keep("bp"))
        Api.getJDList().success(keep("jd"))
        Api.getTaobaoHistory().success(keep("tbHistory"))
        Api.getJDHistory().success(keep("jdHistory"))
        Api.getLinkByString("【淘宝】https://m.tb.cn/h5AbCd 复制", "1", "1", "").success(keep("link"))
        // Thirteen answers: getVerCode plus the twelve requests sent after it.
        idleUntil { got.size == 13 }
        assertEquals(emptyList<String>(), offMain)

        assertTrue((got["loginToken"] as JsonObject)["token"].asString.isNotEmpty())
        assertEquals("101", (got["book"] as RadarChannelListData)[0].infos[0].radar_id)
        assertEquals(3, (got["class"] as ChannelClassData).type.size)
        assertEquals(listOf(true, true), (got["channels"] as ChannelClassList).map { it.is_select })
        // page 2 of the 12 unshielded posts of channel 101
        assertEquals(listOf("p16", "p17"), (got["history"] as RadarListData).map { it.product_id })
        assertEquals("潮人小林", (got["user"] as UserInfoData).name)
        val days = got["calendar"] as CalendarData
        // Requires at least one day, and every item in each day's first value list must have
        // is_hot "1".
        assertTrue(days.isNotEmpty() && days.all { d -> d.values.first().all { (it as CalendarItemData).is_hot == "1" } })
        assertEquals(2, (got["bp"] as JsonArray).size())
        assertEquals("601", (got["jd"] as JsonArray)[0].asJsonObject["radar_id"].asString)
        assertEquals("6789", (got["tbHistory"] as JsonObject)["data"].asJsonArray[0].asJsonObject["item_id"].asString)
        assertEquals("3", (got["jdHistory"] as JsonObject)["data"].asJsonArray[0].asJsonObject["platform_class"].asString)
        val link = got["link"] as JsonObject
        // index and link come from parsing the shared Taobao text.
        assertEquals(1, link["index"].asInt)
        assertTrue(link["link"].asString.endsWith("id=6789"))
    }

    @Test
    fun serverDownGivesErrorCodeOne() {
        // The server is stopped before the request, so the call cannot connect.
        stub.server.stop()
        // 0 means no error has arrived yet; the error callback replaces it with the reported code.
        var code = 0
        Api.getUserInfo().error { code = it.code }
        idleUntil { code != 0 }
        assertEquals(1, code)
    }

    @Test
    fun getUserInfoAloneCachesLevelAndPhone() {
        // No callback is attached; the caching happens inside getUserInfo. The test waits for
        // phone_code and then expects level and phone to be stored as well.
        Api.getUserInfo()
        idleUntil { PreferencesUtil.getString("phone_code") == "86" }
        assertEquals(1f, PreferencesUtil.getFloat("user_level"))
        assertEquals("13800001234", PreferencesUtil.getString("user_phone"))
    }
}
