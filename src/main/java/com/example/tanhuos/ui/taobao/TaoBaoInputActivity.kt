/*
 * Turns a pasted Taobao share code or JD item link into an item detail screen, working from events
 * raised by the list adapter. The adapter's skip listener routes each entry by the shared type
 * field. A "3" entry loads the JD page in an off-screen WebView, which hands the finished HTML
 * back to JsObject.getHtml through the "androids" bridge. Any other type takes the item id
 * straight from the URL, or resolves an m.tb.cn short link through the backend first. On start the
 * clipboard is checked, and a matching text opens TaoBaoCopyActivity; its result code 1 clears the
 * clipboard and feeds the text back into the adapter with a platform type.
 */
package com.example.tanhuos.ui.taobao

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.api.ResponseBody
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.rayhahah.library.core.EHttp
import java.util.Date

class TaoBaoInputActivity : BaseActivity() {
    private lateinit var adapter: TaoBaoInputAdpter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var recyclerview: RecyclerView
    private var webView: WebView? = null
    /**
     * Platform code set by the adapter's platform listener. "3" selects the JD path, while the
     * initial "1" and any other value take the Taobao path.
     */
    private var type = "1"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_input)
        setStatusBarColor()
        findViewById<ImageButton>(R.id.taobao_input_back).clickWithTrigger { finish() }
        findViewById<TextView>(R.id.title_view).text = "闪结链接"
        adapter = TaoBaoInputAdpter(this)
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview = findViewById(R.id.taobao_input_recyclerview)
        recyclerview.layoutManager = linearLayoutManager
        recyclerview.adapter = adapter
        // At position 0 the key is treated as share text that must be checked first; at any other
        // position it is used as an item URL as it stands.
        adapter.setItemSkipListener { position, key, public_time ->
            if (position == 0) {
                if (type == "3") {
                    if (key.contains(".jd.com")) {
                        // A JD key is accepted only if it contains ".jd.com" and starts with
                        // "http". The length check keeps substring(0, 4) from throwing on very
                        // short keys.
                        if (key.length > 4) {
                            if (key.substring(0, 4) == "http") {
                                getJDHtml(key)
                            } else {
                                ToolUtil.makeToast(this, "京东链接不可用").show()
                            }
                        } else {
                            ToolUtil.makeToast(this, "京东链接不可用").show()
                        }
                    } else {
                        ToolUtil.makeToast(this, "京东链接不可用").show()
                    }
                } else {
                    // getUrlString shows its own toast when the short-link prefix is missing, so
                    // nothing else is shown here. It is called twice: once to test the text and
                    // once to pass it on.
                    if (getUrlString(key).length > 0) {
                        requestTaoBaoShortUrl(getUrlString(key), "")
                    }
                }
            } else {
                if (type == "3") {
                    // Other positions skip the checks above, but getJDHtml still rejects keys
                    // without the mobile product prefix.
                    getJDHtml(key)
                } else {
                    // The value of the "?id=" or "&id=" parameter up to the next "&" is taken as
                    // the item id. For "...&id=6012&spm=x" that gives "6012".
                    var index = key.indexOf("?id=")
                    if (index < 0) index = key.indexOf("&id=")
                    if (index >= 0) {
                        // substringBefore returns the whole rest when no "&" follows, so "?id=42"
                        // gives "42".
                        val itemId = key.substring(index + 4, key.length).substringBefore("&")
                        val intent = Intent(this, TaoBaoInfoActivity::class.java)
                        intent.putExtra("itemId", itemId)
                        // public_time is added only when it is non-empty; otherwise the detail
                        // screen gets no such extra at all.
                        if (public_time.length > 0) {
                            intent.putExtra("public_time", public_time)
                        }
                        intent.putExtra("type", type)
                        // Request code 1 is used by every launch in this activity, and
                        // onActivityResult acts only when the result code is also 1.
                        startActivityForResult(intent, 1)
                    }
                }
            }

        }
        findViewById<View>(R.id.taobao_skip_input_header_use_desc).clickWithTrigger {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title", "使用说明")
            // The current time in milliseconds is appended as a query value, so the URL differs on
            // every open.
            intent.putExtra("url", "http://m.app.example/h5/bp.html?v=" + Date().time)
            startActivity(intent)
        }
        adapter.setPlatFormTypeListener {
            // INVISIBLE rather than GONE keeps the cart button's space in the layout while JD is
            // selected.
            type = it
            if (it == "3") {
                findViewById<View>(R.id.taobao_input_cart_layout).visibility = View.INVISIBLE
            } else {
                findViewById<View>(R.id.taobao_input_cart_layout).visibility = View.VISIBLE
            }
        }
        findViewById<ImageButton>(R.id.taobao_input_cart).clickWithTrigger {
            val intent = Intent(this, TaoBaoCartActivity::class.java)
            // The cart is opened with type "1" whichever platform is selected.
            intent.putExtra("type", "1")
            startActivityForResult(intent, 1)
        }
        // This WebView is not attached to any layout here. It only loads JD pages so their HTML
        // can reach JsObject, and that bridge needs JavaScript enabled.
        webView = WebView(this)
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.domStorageEnabled = true
        webView!!.settings.databaseEnabled = true
        webView!!.addJavascriptInterface(JsObject(this), "androids")
        // Posting defers the clipboard read until the decor view's queue runs, after onCreate has
        // returned.
        window.decorView.post {
            getCopyString()
        }
    }

    /**
     * getHtml is called from page JavaScript on the WebView's bridge thread, not the main thread.
     * It receives the full page HTML and the id cut from the link in getJDHtml.
     */
    inner class JsObject(private val context: Activity) {
        /** Reads title, variants, price and image from the loaded JD page and opens the item details. */
        @JavascriptInterface
        fun getHtml(aHtml: String, itemId: String) {
            // Each field stays empty when its marker is missing. Every test uses > 0, so a marker
            // at index 0 also counts as missing.
            var title = ""
            var colorsize = ""
            var price = ""
            var image = ""
            if (aHtml.indexOf("<title>") > 0) {
                // 7 is the length of "<title>", and the text runs up to "</title>" when that tag
                // follows.
                title = aHtml.substring(aHtml.indexOf("<title>") + 7, aHtml.length)
                if (title.indexOf("</title>") > 0) {
                    title = title.substring(0, title.indexOf("</title>"))
                }
            }
            if (aHtml.indexOf("\"newColorSize\":[") > 0) {
                // 16 is the marker's length, so the slice starts after the opening bracket and is
                // wrapped back into an array up to the first "]". For example,
                // "newColorSize":[{"a":1}] gives [{"a":1}].
                colorsize = aHtml.substring(aHtml.indexOf("\"newColorSize\":[") + 16, aHtml.length)
                if (colorsize.indexOf("]") > 0) {
                    colorsize = "[" + colorsize.substring(0, colorsize.indexOf("]")) + "]"
                } else {
                    colorsize = "[]"
                }
            }
            if (aHtml.indexOf("{\"p\":\"") > 0) {
                // Offset 5 keeps the opening quote and substring(1, …) drops it. So {"p":"12.90",
                // yields 12.90.
                price = aHtml.substring(aHtml.indexOf("{\"p\":\"") + 5, aHtml.length)
                if (price.indexOf("\",") > 0) {
                    price = price.substring(1, price.indexOf("\","))
                }
            }
            if (aHtml.indexOf("\"image\":") > 0) {
                // Offset 8 lands on the "[" that substring(1, …) then drops.
                // "image":["a.jpg","b.jpg"] gives "a.jpg","b.jpg", and the first entry without
                // quotes becomes a.jpg.
                image = aHtml.substring(aHtml.indexOf("\"image\":") + 8, aHtml.length)
                if (image.indexOf("]") > 0) {
                    image = image.substring(1, image.indexOf("]"))

                }
            }
            // A list longer than "[]" is passed on as variants. An empty or missing list takes the
            // other branch, which adds a single skuid instead.
            if (colorsize.length > 2) {
                val intent = Intent(this@TaoBaoInputActivity, TaoBaoJDInfoActivity::class.java)
                intent.putExtra("array", colorsize)
                intent.putExtra("title", title)
                intent.putExtra("price", price)
                // Only the first image path is used, prefixed with the image host.
                intent.putExtra("image", "https://m.360buyimg.com/mobilecms/" + image.split(",").get(0).replace("\"", ""))

                var map = HashMap<String, String>()
                map.put("name", title)
                map.put("img_url", "https://m.360buyimg.com/mobilecms/" + image.split(",").get(0).replace("\"", ""))
                map.put("price", price)
                map.put("currency_unit", "CNY")
                map.put("item_id", "https://item.m.jd.com/product/" + itemId + ".html")
                map.put("platform_class", "3")
                // The same item is sent with the "/user/ecom_his" path through HttpHelps before
                // the screen opens. Here item_id holds the product page URL, not the bare id.
                HttpHelps.get().putJsonObject("/user/ecom_his", map)
                startActivityForResult(intent, 1)
            } else {
                val intent = Intent(this@TaoBaoInputActivity, TaoBaoJDInfoActivity::class.java)
                var skuid = itemId
                // skuid keeps the id from the link when the page has no "ztzs" value; 8 is that
                // marker's length.
                if (aHtml.indexOf("\"ztzs\":\"") > 0) {
                    skuid = aHtml.substring(aHtml.indexOf("\"ztzs\":\"") + 8, aHtml.length)
                    if (skuid.indexOf("\",") > 0) {
                        skuid = skuid.substring(0, skuid.indexOf("\","))

                    }
                }
                intent.putExtra("skuid", skuid)
                intent.putExtra("array", colorsize)
                intent.putExtra("title", title)
                intent.putExtra("price", price)
                intent.putExtra("image", "https://m.360buyimg.com/mobilecms/" + image.split(",").get(0).replace("\"", ""))


                var map = HashMap<String, String>()
                map.put("name", title)
                map.put("img_url", "https://m.360buyimg.com/mobilecms/" + image.split(",").get(0).replace("\"", ""))
                map.put("price", price)
                map.put("currency_unit", "CNY")
                map.put("item_id", "https://item.m.jd.com/product/" + itemId + ".html")
                map.put("platform_class", "3")
                HttpHelps.get().putJsonObject("/user/ecom_his", map)
                startActivityForResult(intent, 1)
            }
        }
    }

    /** Cuts the m.tb.cn short link out of a shared Taobao code; empty if the link runs to the end. */
    public fun getUrlString(code: String): String {
        var url = ""
        if (code.contains("https://m.tb.cn/")) {
            url = "https://m.tb.cn/"
            var s = code.indexOf("https://m.tb.cn/") + "https://m.tb.cn/".length
            var t = true
            while (t) {
                if (s < code.length) {
                    var one = code.substring(s, s + 1)
                    if (one != " " && one != ";" && code.substring(s, s + 1).toCharArray().first() < 128.toChar()) {
                        url += code.substring(s, s + 1)
                        s++
                    } else {
                        t = false
                    }
                } else {
                    t = false
                    url = ""
                }
            }
        } else {
            // The toast is raised here, so callers do not report a missing prefix themselves.
            ToolUtil.makeToast(this, "淘口令不可用").show()
        }
        return url
    }

    public fun getJDHtml(code: String) {
        // Only mobile product links are loaded. The progress view stays visible until the page
        // finishes or the activity resumes.
        if (code.startsWith("https://item.m.jd.com/product/")) {
            findViewById<View>(R.id.login_progress).visibility = View.VISIBLE
            val itemId = code.replace("https://item.m.jd.com/product/", "")
            var i = ""
            // For "1001.html" the id is "1001". Without a dot after a non-empty id, i stays empty.
            if (itemId.indexOf(".") > 0) {
                i = itemId.substring(0, itemId.indexOf("."))
            }
            webView!!.loadUrl(code)
            // Each call installs a new client that replaces the one set by an earlier call.
            webView!!.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    findViewById<View>(R.id.login_progress).visibility = View.GONE
                    // The page's full HTML and the escaped id go to JsObject.getHtml. The trailing
                    // void(0) keeps the javascript: URL from replacing the page with its result.
                    view?.loadUrl("javascript:window.androids.getHtml(document.documentElement.outerHTML," + jsStringLiteral(i) + ");void(0)")
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Returning false lets the WebView follow links and redirects itself, so the
                    // final page is the one passed to getHtml.
                    return false
                }

            }
        } else {
            ToolUtil.makeToast(this, "京东链接不可用").show()
        }
    }

    private fun jsStringLiteral(value: String): String {
        val sb = StringBuilder("'")
        for (c in value) {
            if (c < 128.toChar() && c.isLetterOrDigit()) {
                sb.append(c)
            } else {
                sb.append("\\u%04x".format(c.toInt()))
            }
        }
        sb.append("'")
        return sb.toString()
    }

    public fun requestTaoBaoShortUrl(url: String, public_time: String) {
        // The backend resolves the short link. Its data is searched for an id in four forms in
        // this order, so an "&id=" parameter wins over a domain path.
        EHttp(HttpHelps.get().requestTaoBaoShortUrl(url))
                .go<ResponseBody>({ t: ResponseBody ->
                    var itemId = ""
                    // In the "&id=" and "&itemId=" forms the id runs up to the next "&" or to the
                    // end of the data.
                    if (t.data.indexOf("&id=") > 0) {
                        itemId = t.data.substring(t.data.indexOf("&id=") + 4, t.data.length)
                        if (itemId.indexOf("&") >= 0)
                            itemId = itemId.substring(0, itemId.indexOf("&"))
                    } else if (t.data.indexOf("&itemId=") > 0) {
                        itemId = t.data.substring(t.data.indexOf("&itemId=") + 8, t.data.length)
                        if (itemId.indexOf("&") >= 0)
                            itemId = itemId.substring(0, itemId.indexOf("&"))
                    } else if (t.data.indexOf("tmall.com/") > 0) {
                        // A path such as "tmall.com/i123.htm" gives "i123". Without ".htm" after
                        // it, the id is dropped.
                        itemId = t.data.substring(t.data.indexOf("tmall.com/") + 10, t.data.length)
                        if (itemId.indexOf(".htm") > 0)
                            itemId = itemId.substring(0, itemId.indexOf(".htm"))
                        else
                            itemId = ""
                    } else if (t.data.indexOf("taobao.com/") > 0) {
                        itemId = t.data.substring(t.data.indexOf("taobao.com/") + 11, t.data.length)
                        if (itemId.indexOf(".htm") > 0) {
                            itemId = itemId.substring(0, itemId.indexOf(".htm"))
                        } else {
                            itemId = ""
                        }
                    }
                    if (itemId.length > 0) {
                        try {
                            // toInt throws when the first char is not a digit, and then only that
                            // one char is removed: "i123" becomes "123".
                            itemId.substring(0, 1).toInt()
                        } catch (e: Exception) {
                            itemId = itemId.substring(1, itemId.length)
                        }
                        val intent = Intent(this, TaoBaoInfoActivity::class.java)
                        intent.putExtra("itemId", itemId)
                        if (public_time.length > 0) {
                            intent.putExtra("public_time", public_time)
                        }
                        intent.putExtra("type", type)
                        startActivityForResult(intent, 1)
                    } else {
                        // Shown when none of the four forms yields an id.
                        ToolUtil.makeToast(this, "淘口令不可用").show()
                    }
                })
    }

    public fun getCopyString() {
        try {
            val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            if (cmb.primaryClip != null) {
                // Only the first clip item is checked. Text containing the short-link prefix or
                // ".jd.com" opens the copy screen with that text.
                if (cmb.primaryClip?.getItemAt(0)?.text != null) {
                    if (cmb.primaryClip?.getItemAt(0)?.text!!.contains("https://m.tb.cn/") || cmb.primaryClip?.getItemAt(0)?.text!!.contains(".jd.com")) {
                        val intent = Intent(this, TaoBaoCopyActivity::class.java)
                        val text = cmb.primaryClip?.getItemAt(0)?.text
                        intent.putExtra("desc", text)
                        startActivityForResult(intent, 1)
                    }
                }
            }
        } catch (e: NullPointerException) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == 1) {
            val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Replacing the clip with empty text keeps getCopyString from offering the same text
            // again on a later start of this screen.
            cmb.setPrimaryClip(ClipData.newPlainText("", ""))
            // When data or the extra is null, toString gives "null", which lacks ".jd.com" and so
            // takes the "1" branch.
            if (data?.getSerializableExtra("desc").toString().contains(".jd.com")) {
                adapter.setCopyString(data?.getSerializableExtra("desc").toString(), "3")
            } else {
                adapter.setCopyString(data?.getSerializableExtra("desc").toString(), "1")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Hides the progress view shown by getJDHtml when the user returns, even if that page has
        // not finished loading.
        findViewById<View>(R.id.login_progress).visibility = View.GONE
        var cartdot = findViewById<View>(R.id.taobao_input_cart_dot)
        // A stored cart string of at most two chars, such as "" or "[]", counts as empty and hides
        // the dot. The check runs on every resume, so coming back from the cart updates it.
        if (PreferencesUtil.getString("bp_cart", "").length <= 2) {
            cartdot.visibility = View.INVISIBLE
        } else {
            cartdot.visibility = View.VISIBLE
        }
    }
}
