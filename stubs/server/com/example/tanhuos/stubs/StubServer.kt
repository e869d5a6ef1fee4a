// Stand-in for the servers the app talks to: its backend (Api.BASE_API), the m.tb.cn short-link
// service and its resolver, the JD and Suning time pages and JD product pages. One small HTTP server
// on 127.0.0.1 with its state in memory, seeded from stubs/server/seed.json. Paths are prefixed by
// the host the app asked for (the EasyHttp stand-in maps https://HOST/PATH to /HOST/PATH here).
// Tests and the launcher start it in-process; `main(port)` runs it alone (README).
package com.example.tanhuos.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class StubServer private constructor(port: Int) {
    /** The whole data set (seed.json with its dates filled in); tests may read and change it. */
    val state: JsonObject = loadSeed()
    /** The parameters of the last PUT/POST per path, e.g. lastBodies["/user/area"]["areas"]. */
    val lastBodies = mutableMapOf<String, Map<String, String>>()
    /** Added to this machine's clock on the JD and Suning time pages. */
    var timeSkewMs = 0L
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port

    val user: JsonObject get() = state["user"].asJsonObject
    val shielded: JsonArray get() = state["shielded"].asJsonArray
    val followedAreaIds: List<Int> get() = state["followed"].asJsonArray.map { it.asInt }

    init {
        http.createContext("/") { ex -> synchronized(this) { handle(ex) } }
    }

    fun stop() = http.stop(0)

    private class Reply(val status: Int, val body: String, val type: String = "application/json")

    private fun handle(ex: HttpExchange) {
        val segs = ex.requestURI.rawPath.trimStart('/').split('/', limit = 2)
        val path = "/" + segs.getOrElse(1) { "" }.split('/').filter { it.isNotEmpty() }.joinToString("/")
        val p = form(ex.requestURI.rawQuery).toMutableMap()
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        if (body.startsWith("{")) JsonParser.parseString(body).asJsonObject.entrySet()
            .forEach { (k, v) -> p[k] = if (v.isJsonPrimitive) v.asString else v.toString() }
        else p.putAll(form(body))
        if (ex.requestMethod != "GET") lastBodies[path] = p
        val r = try {
            route(segs[0], ex.requestMethod, path, p)
        } catch (e: Exception) {
            fail(400, e.toString())
        }
        // The seed's pictures are served here too, so the app's image loads reach this machine.
        val bytes = if (segs[0] == ASSETS) placeholderPng(path) else
            r.body.replace("http://$ASSETS/", "http://127.0.0.1:$port/$ASSETS/").toByteArray()
        ex.responseHeaders.add("Content-Type", if (segs[0] == ASSETS) "image/png" else "${r.type}; charset=utf-8")
        ex.sendResponseHeaders(r.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(host: String, m: String, path: String, p: Map<String, String>): Reply = when (host) {
        "api.backend.example" -> backend(m, path, p)
        "m.tb.cn" -> Reply(200, longUrl(path.trimStart('/')), "text/html")
        "api.service.example" -> Reply(200, longUrl(p["url"].orEmpty().substringAfter("m.tb.cn/").trim('/')), "text/plain")
        "a.jd.com" -> Reply(200, """{"serverTime":${System.currentTimeMillis() + timeSkewMs}}""")
        "f.m.suning.com" -> Reply(200, """{"currentTime":${System.currentTimeMillis() + timeSkewMs}}""")
        "item.m.jd.com" -> jdPage(path.removePrefix("/product/").substringBefore("."))
        ASSETS -> Reply(200, "")
        else -> Reply(404, "no such host: $host", "text/plain")
    }

    /** A plain placeholder picture: one solid colour per path, so pictures can be told apart. */
    private fun placeholderPng(path: String): ByteArray {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.getHSBColor((path.hashCode() and 0xff) / 255f, 0.45f, 0.9f); fillRect(0, 0, 96, 96) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** The item page a short link stands for: the link's item id after "&id=", as Taobao answers. */
    private fun longUrl(code: String): String {
        val id = state["short_links"].asJsonObject[code]?.asString ?: return "https://m.tb.cn/"
        if (id.startsWith("https://")) return id
        return "https://item.taobao.com/item.htm?ut_sk=1.app&id=$id&sourceType=item&suid=$code"
    }

    private fun jdPage(id: String): Reply {
        val item = state["jd_items"].asJsonObject[id]?.asJsonObject ?: return Reply(404, "<html>no item</html>", "text/html")
        val data = JsonObject().apply {
            add("price", JsonObject().apply { add("p", item["p"]); add("op", item["p"]) })
            addProperty("ztzs", id)
            add("newColorSize", item["colors"])
            add("image", item["image"])
        }
        return Reply(200, "<html><head><title>${item["title"].asString}</title></head><body><script>window._itemInfo = $data;</script></body></html>", "text/html")
    }

    private fun backend(m: String, path: String, p: Map<String, String>): Reply = when (path) {
        "/user", "/user/info" -> {
            if (m != "GET") p.forEach { (k, v) -> user.addProperty(k, v) }
            ok(user)
        }
        "/user/ver_code" -> {
            val code = "%04d".format((0..9999).random())
            state["vercodes"].asJsonObject.addProperty(p.getValue("phone"), code)
            ok(obj("phone" to p["phone"], "expire" to "60"))
        }
        "/user/login" -> {
            val sent = state["vercodes"].asJsonObject[p["phone"]]?.asString
            if (sent == null || sent != p["code"]) fail(1001, "验证码错误")
            else {
                user.addProperty("phone", p["phone"])
                ok(obj("token" to "token-${user["id"].asString}-${System.currentTimeMillis()}", "user_id" to user["id"].asString))
            }
        }
        "/user/customize" -> ok(list("customize", p["key"]).map { val v = it.asJsonObject
            obj("key" to p["key"], "name" to v["title"]?.asString, "img_url" to v["img_url"]?.asString, "value" to v.toString()) })
        "/user/quick_skip" -> {
            if (m != "GET") list("tools").firstOrNull { it.asJsonObject["id"].asString == p["id"] }?.asJsonObject?.addProperty("icon", "")
            ok(obj("data" to state["tools"]))
        }
        "/user/draw_sms" -> ok(state["sms"])
        "/user/area" -> if (m != "GET") {
            state.add("followed", JsonArray().apply { p["areas"].orEmpty().split(",").filter { it.isNotBlank() }.forEach { add(it.trim().toInt()) } })
            ok(state["followed"])
        } else ok(list("areas").map { g ->
            val (name, areas) = g.asJsonObject.entrySet().first()
            obj(name to areas.asJsonArray.map { a -> a.asJsonObject.deepCopy().apply { addProperty("focus", a.asJsonObject["area_id"].asInt in followedAreaIds) } })
        })
        "/user/message" -> ok(obj("data" to state["messages"]))
        "/user/ecom_his" -> if (m != "GET") {
            val his = list("ecom_his")
            his.removeAll { it.asJsonObject["item_id"].asString == p["item_id"] }
            state.add("ecom_his", JsonArray().apply { add(gson.toJsonTree(p)); his.forEach { add(it) } })
            ok(state["ecom_his"].asJsonArray[0])
        } else ok(list("ecom_his").filter { (it.asJsonObject["platform_class"].asString == "3") == (p["platform_class"] == "3") })
        "/points_mall/points_sign_in" -> ok(state["sign_in"])
        "/calendar/list" -> calendar(p)
        "/calendar/brand_list" -> ok(state["brands"])
        "/calendar/tide_publish_plan" -> ok(obj("tide_publish_plan" to state["tide"]))
        "/calendar/cityChannels" -> ok(state["city_channels"].asJsonObject[p["area_id"]] ?: JsonArray())
        "/calendar/bp_list/radar" -> ok(state["bp_radars"].asJsonObject[if (p["platform_class"] == "京东") "jd" else "taobao"])
        "/calendar/bp_list" -> ok(bpList(p))
        "/radar/link_by_string" -> linkByString(p)
        "/radar/channels_book" -> ok(state["radar_channels"])
        "/radar/channel_class" -> ok(state["channel_classes"])
        "/radar/channel_list" -> {
            val booked = list("radar_channels").flatMap { it.asJsonObject["infos"].asJsonArray }.map { it.asJsonObject["radar_id"].asString }
            ok(list("channel_list").filter { c ->
                listOf("type_id", "area_id").all { k -> p[k].isNullOrEmpty() || c.asJsonObject[k].asString == p[k] }
            }.map { c -> c.asJsonObject.deepCopy().apply { addProperty("is_select", this["radar_id"].asString in booked) } })
        }
        "/radar/history" -> ok(radarHistory(p))
        "/radar/shield" -> shield(m, p)
        "/taobao/shortUrl" -> Reply(200, longUrl(p["url"].orEmpty().substringAfter("m.tb.cn/").trim('/')), "text/plain")
        "/taobao/item" -> state["taobao_items"].asJsonObject[p["itemId"]]?.let { ok(it) } ?: fail(404, "商品不存在")
        else -> Reply(404, env(404, "no such path: $path", null))
    }

    /** Releases of one month as [{"yyyy-MM-dd": [release…]}…] by day, optionally only hot ones or given brands. */
    private fun calendar(p: Map<String, String>): Reply {
        val month = "%04d-%02d".format(p.getValue("year").toInt(), p.getValue("month").toInt())
        val brands = ids(p["brand_ids"])
        val hot = p["is_hot"] == "1" || p["is_hot"] == "true"
        val days = list("releases").map { it.asJsonObject }.filter { r ->
            r["public_time"].asString.startsWith(month) && (!hot || r["is_hot"].asString == "1") &&
                (brands.isEmpty() || r["brand_id"].asString in brands)
        }.groupBy { it["public_time"].asString.take(10) }.toSortedMap()
        return ok(days.map { (day, rs) -> obj(day to rs) })
    }

    /** Coming BP releases, Taobao/Tmall or JD (platform_class "3"), of one shop radar or all. */
    private fun bpList(p: Map<String, String>): List<JsonElement> = list("bp_list").filter { b ->
        val o = b.asJsonObject
        (o["platform_class"].asString == "3") == (p["platform_class"] in setOf("3", "京东")) &&
            (p["radar_id"].isNullOrEmpty() || o["radar_id"].asString == p["radar_id"])
    }

    /**
     * Finds the coming BP item (list_type 1, the shop radar_id or all) that a pasted code names: by
     * product name, or by the item id of its short link or of an "id=" in it. Answers its row
     * (1-based, as the list shows it), last link and time; otherwise row 0 and the code itself.
     */
    private fun linkByString(p: Map<String, String>): Reply {
        val input = p.getValue("input")
        val code = input.substringAfter("https://m.tb.cn/", "").takeWhile { it.isLetterOrDigit() }
        val id = state["short_links"].asJsonObject[code]?.asString ?: input.substringAfter("id=", "").takeWhile { it.isDigit() }
        val rows = if (p["list_type"] == "1") bpList(p - "platform_class").map { it.asJsonObject } else emptyList()
        val i = rows.indexOfFirst { r ->
            input.contains(r["product_name"].asString) || id.isNotEmpty() && r["link_urls"].asJsonArray.any { it.asString.substringAfter("id=", "").takeWhile { c -> c.isDigit() } == id }
        }
        return if (i < 0) ok(obj("index" to 0, "link" to input, "public_time" to ""))
        else ok(obj("index" to i + 1, "link" to rows[i]["link_urls"].asJsonArray.last().asString, "public_time" to rows[i]["public_time"].asString))
    }

    /** A page (10 a page) of radar posts of the given channels ("-1" or none: every channel), shielded products left out. */
    private fun radarHistory(p: Map<String, String>): List<JsonElement> {
        val radars = ids(p["radar_id"])
        val hidden = shielded.map { it.asJsonObject["product_id"].asString }.toSet()
        val page = p["page"]?.toIntOrNull() ?: 1
        return list("radar_history").filter { h ->
            val o = h.asJsonObject
            (radars.isEmpty() || "-1" in radars || o["radar_id"].asString in radars) && o["product_id"].asString !in hidden
        }.drop((page - 1) * 10).take(10)
    }

    /** POST shields a product (once) and counts it in the user's shield_num; GET lists them; PUT lifts one. */
    private fun shield(m: String, p: Map<String, String>): Reply {
        val id = p["product_id"]
        if (m == "POST" && shielded.none { it.asJsonObject["product_id"].asString == id }) {
            val post = list("radar_history").firstOrNull { it.asJsonObject["product_id"].asString == id }?.asJsonObject
            shielded.add(obj("product_id" to id, "title" to post?.get("title")?.asString.orEmpty(), "img_url" to post?.get("img_url")?.asString.orEmpty()))
        } else if (m == "PUT") shielded.removeAll { it.asJsonObject["product_id"].asString == id }
        user.addProperty("shield_num", shielded.size().toString())
        return ok(shielded)
    }

    private fun list(vararg keys: String?): MutableList<JsonElement> =
        keys.fold(state as JsonElement?) { e, k -> e?.asJsonObject?.get(k) }?.asJsonArray?.toMutableList() ?: mutableListOf()

    private fun ids(s: String?) = s.orEmpty().split(',', '[', ']', '"', ' ').filter { it.isNotEmpty() }.toSet()

    private fun obj(vararg kv: Pair<String, Any?>) = gson.toJsonTree(kv.toMap()).asJsonObject
    private fun env(code: Int, msg: String, data: Any?) = gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data))
    private fun ok(data: Any?) = Reply(200, env(0, "ok", data))
    private fun fail(code: Int, msg: String) = Reply(200, env(code, msg, null))

    companion object {
        private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
        private const val ASSETS = "static.assets.example"

        /** Starts a server on [port] (0: any free port) and points the app at it (System property stubs.server). */
        fun start(port: Int = 0): StubServer = StubServer(port).also {
            it.http.start()
            System.setProperty("stubs.server", "http://127.0.0.1:${it.port}")
        }

        private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

        /** seed.json with {d+N} as the date N days from today and {m-N} as the time N minutes ago. */
        private fun loadSeed(): JsonObject {
            val text = File(System.getProperty("stubs.seed", "stubs/server/seed.json")).readText()
            val filled = Regex("""\{([dm])([+-]\d+)\}""").replace(text) { r ->
                val c = Calendar.getInstance()
                val n = r.groupValues[2].toInt()
                if (r.groupValues[1] == "d") { c.add(Calendar.DATE, n); SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time) }
                else { c.add(Calendar.MINUTE, n); SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(c.time) }
            }
            return JsonParser.parseString(filled).asJsonObject
        }

        /** Runs the server alone: `main(arrayOf("8080"))` serves http://127.0.0.1:8080/ until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = start(args.firstOrNull()?.toInt() ?: 8080)
            println("stub server on http://127.0.0.1:${s.port}/ (run the app with -Dstubs.server=http://127.0.0.1:${s.port})")
        }
    }
}
