/*
 * Takes pasted share text or a shopping link, works out an item id from it and opens a detail
 * screen for that item. Text from the adapter's skip listener is routed by the current platform
 * type. Taobao text goes through getUrlString and requestTaoBaoShortUrl, which resolves the short
 * link over HTTP. JD links go through getJDHtml, which loads the page in a WebView that is never
 * placed in the layout; a script then hands the page HTML back to JsObject.getHtml. The type
 * field, set only by the adapter's platform listener, is read by every path and also decides
 * whether the cart is shown.
 */
package com.example.tanhuos.ui.taobao

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.view.OptionsPickerView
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
import java.util.HashMap

/**
 * The type field starts at "1"; the code here compares it against "1", "2" and "3".
 */
class TaoBaoSkipInputActivity : BaseActivity() {
    private lateinit var recyclerview: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: TaoBaoSkipInputAdpter
    private var webView: WebView? = null
    private var pvNoLinkOptions: OptionsPickerView<String>? = null
    private var type = "1"//3为京东
    private var typeTitle = mutableListOf<String>("全部")
    private var typeIds = mutableListOf<String>("全部")
    private var selectRow: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_input)
        setStatusBarColor()
        findViewById<ImageButton>(R.id.taobao_input_back).clickWithTrigger {
            finish()
        }
        adapter = TaoBaoSkipInputAdpter(this)
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        recyclerview = findViewById<RecyclerView>(R.id.taobao_input_recyclerview)
        recyclerview.layoutManager = linearLayoutManager
        recyclerview.adapter = adapter
        // When i is 0, code is treated as raw pasted text that still has to be parsed. Any other
        // value treats code as a link that already carries its item id.
        adapter.setItemSkipListener { i, code,public_time ->
            run {
                if (i == 0) {
                    if (type == "3") {
                        // This is a coarse check that the text is an http(s) JD link. getJDHtml
                        // then requires the exact product-page prefix and shows the same toast if
                        // the text lacks it.
                        if (code.contains(".jd.com") && code.length > 4 && code.substring(
                                0,
                                4
                            ) == "http"
                        ) {
                            getJDHtml(code)
                        } else {
                            ToolUtil.makeToast(this, "京东链接不可用").show()
                        }
                    } else {
                        // getUrlString runs twice when a link is found. When the prefix is
                        // missing, the first call shows its toast and returns empty, so no request
                        // is made. No public time is passed on this path.
                        if (getUrlString(code).length > 0) {
                            requestTaoBaoShortUrl(getUrlString(code),"")
                        }
                    }
                } else {
                    if (type == "3") {
                        getJDHtml(code)
                    } else {
                        if (code.indexOf("id=") >= 0) {
                            // Everything after the first "id=" is taken, so "…?id=654&x=1" yields
                            // "654&x=1". Lowercase "id=" is needed; "itemId=" does not match.
                            var itemId =
                                code.substring(code.indexOf("id=") + 3)
                            val intent = Intent(this, TaoBaoSkipInfoActivity::class.java)
                            intent.putExtra("itemId", itemId)
                            if (public_time.length>0) {
                                intent.putExtra("public_time", public_time)
                            }
                            intent.putExtra("type", type)
                            // Every screen started from here uses request code 1, so
                            // onActivityResult receives all of their results under that code.
                            startActivityForResult(intent, 1)
                        }
                    }
                }
            }

        }
        findViewById<ImageButton>(R.id.taobao_input_cart).clickWithTrigger {
            val intent = Intent(this, TaoBaoCartActivity::class.java)
            // Type "1" sends "2" and type "2" sends "3". Any other type sends no type extra, and
            // with type "3" the whole cart layout is hidden anyway.
            if (type == "1") {
                intent.putExtra("type", "2")
            } else if (type == "2") {
                intent.putExtra("type", "3")
            }
            startActivityForResult(intent, 1)
        }
        findViewById<View>(R.id.taobao_skip_input_header_use_desc).clickWithTrigger {
            run {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("title", "使用说明")
                // Appending the current time in milliseconds makes each opened URL differ.
                intent.putExtra("url",
                    "http://m.shop-app.example/h5/timing.html?v=" + Date().time
                )
                startActivity(intent)
            }

        }

        // Hiding the cart layout for "3" also stops its button from taking clicks, because
        // INVISIBLE views do not receive touches.
        adapter.setPlatFormTypeListener {
            type = it
            if (type == "3") {
                findViewById<View>(R.id.taobao_input_cart_layout).visibility = View.INVISIBLE
            } else {
                findViewById<View>(R.id.taobao_input_cart_layout).visibility = View.VISIBLE
            }
        }
        // This WebView only fetches JD pages for getHtml and is never shown. onDestroy releases
        // it.
        webView = WebView(this)
        //获得WebView的设置对象
        val settings: WebSettings = webView!!.getSettings()
        //设置WebView是否支持JavaScript
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // 开启 database storage API 功能
        settings.databaseEnabled = true
        // The name "androids" must match the window.androids call that getJDHtml injects after
        // each page load.
        webView!!.addJavascriptInterface(JsObject(this), "androids")
        // Posting to the decor view runs the clipboard check after onCreate returns, rather than
        // in the middle of it.
        window.decorView.post {
            getCopyString()
        }
    }

    /**
     * Fetches url and treats the response data as the resolved long link. It then opens
     * TaoBaoSkipInfoActivity with the extracted id, or shows a toast when no id is found.
     */
    fun requestTaoBaoShortUrl(url: String, publicTime: String) {
        EHttp {
            this.url = url
        }.go<ResponseBody>({
            var reUrl = it.data

            // The id is looked for in this order: "&id=", then "&itemId=", then the path after
            // "tmall.com/" or "taobao.com/" up to ".htm". For "…?a=1&id=654&b=2" the id is "654".
            // An "&id=" with no later '&' runs to the end, so "…?a=1&id=654" gives "654" too.
            if (reUrl.indexOf("&id=") > 0) {
                reUrl = reUrl.substring(reUrl.indexOf("&id=") + 4)
                if (reUrl.indexOf("&") >= 0) {
                    reUrl = reUrl.substring(0, reUrl.indexOf("&"))
                }
            } else if (reUrl.indexOf("&itemId=") > 0) {
                reUrl = reUrl.substring(reUrl.indexOf("&itemId=") + 8)
                if (reUrl.indexOf("&") >= 0) {
                    reUrl = reUrl.substring(0, reUrl.indexOf("&"))
                }
            } else if (reUrl.indexOf("tmall.com/") > 0) {
                reUrl = reUrl.substring(reUrl.indexOf("tmall.com/") + 10)
                if (reUrl.indexOf(".htm") > 0) {
                    reUrl = reUrl.substring(0, reUrl.indexOf(".htm"))
                } else {
                    reUrl = ""
                }
            } else if (reUrl.indexOf("taobao.com/") > 0) {
                reUrl = reUrl.substring(reUrl.indexOf("taobao.com/") + 11)
                if (reUrl.indexOf(".htm") > 0) {
                    reUrl = reUrl.substring(0, reUrl.indexOf(".htm"))
                } else {
                    reUrl = ""
                }
            } else {
                reUrl = ""
            }
            // Only one leading non-digit is dropped. For example, a path id "i654" from
            // "…taobao.com/i654.htm" becomes "654", while "654" is kept as is.
            if (reUrl.length > 0) {
                try {
                    reUrl.substring(0, 1).toInt()
                } catch (e: java.lang.Exception) {
                    reUrl = reUrl.substring(1, reUrl.length)
                }
                val intent = Intent(this, TaoBaoSkipInfoActivity::class.java)
                intent.putExtra("itemId", reUrl)
                intent.putExtra("type", type)
                if (publicTime.length>0) {
                    intent.putExtra("public_time", publicTime)
                }
                startActivityForResult(intent, 1)
            } else {
                ToolUtil.makeToast(this, "淘口令不可用").show()
            }
        })
    }

    /**
     * Only links that start with the product prefix are loaded. The progress view stays visible
     * until onPageFinished or onResume hides it.
     */
    fun getJDHtml(code: String) {
        val prefix = "https://item.m.jd.com/product/"
        if (code.startsWith(prefix)) {
            findViewById<View>(R.id.login_progress).visibility = View.VISIBLE
            var itemId = code.replace(prefix, "")
            if (itemId.indexOf(".") > 0) {
                itemId = itemId.substring(0, itemId.indexOf("."))
            } else {
                itemId = ""
            }
            // itemId 放入 JS 字符串字面量前转义
            val jsItemId = itemId.replace("\\", "\\\\").replace("'", "\\'")
            webView!!.loadUrl(code)
            // The client is set after loadUrl and is replaced on every call, so the most recent
            // call's item id is the one passed to the script.
            webView?.setWebViewClient(object : WebViewClient() {

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Returning true cancels navigation, so the WebView only follows https JD
                    // links and drops redirects to anywhere else.
                    return !isJdUrl(request?.url)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (view != null) {
                        // The script runs on every finished page load in this WebView. It passes
                        // the whole document HTML and the escaped id to JsObject.getHtml.
                        view.loadUrl("javascript:window.androids.getHtml(document.documentElement.outerHTML,'" + jsItemId + "');void(0)")
                    }
                    findViewById<View>(R.id.login_progress).visibility = View.GONE
                }
            })
        } else {
            ToolUtil.makeToast(this, "京东链接不可用").show()
        }
    }

    private fun isJdUrl(url: Uri?): Boolean {
        val host = url?.host?.lowercase() ?: return false
        return url.scheme.equals("https", ignoreCase = true) &&
                (host == "jd.com" || host.endsWith(".jd.com"))
    }

    fun getUrlString(code: String): String {
        val prefix = "https://m.tb.cn/"
        if (code.contains(prefix)) {
            var u = code.indexOf(prefix) + prefix.length
            var url = prefix
            var isAlph = true
            while (isAlph) {
                if (u < code.length) {
                    if (code.substring(u, u + 1) != " " && code.substring(
                            u,
                            u + 1
                        ) != ";" && code.substring(u, u + 1).toCharArray().first() < '\u0080'
                    ) {
                        url = url + code.substring(u, u + 1)
                        u++
                    } else {
                        isAlph = false
                    }
                } else {
                    // 链接后没有结束符时视为无效
                    isAlph = false
                    url = ""
                }
            }
            return url
        } else {
            ToolUtil.makeToast(this, "淘口令不可用").show()
        }
        return ""
    }


    /**
     * Opens TaoBaoCopyActivity when the first clipboard item's text holds a m.tb.cn link or
     * ".jd.com". A null first item makes the !! throw, and the empty catch turns that into doing
     * nothing.
     */
    fun getCopyString() {
        try {
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            if (clipboardManager.primaryClip == null) {
                return
            }
            if (clipboardManager.primaryClip?.getItemAt(0)!!.text != null && (clipboardManager.primaryClip?.getItemAt(
                    0
                )!!.text.contains("https://m.tb.cn/") || clipboardManager.primaryClip?.getItemAt(
                    0
                )!!.text.contains(
                    ".jd.com"
                ))
            ) {
                val intent = Intent(this, TaoBaoCopyActivity::class.java)
                intent.putExtra("desc", clipboardManager.primaryClip?.getItemAt(0)!!.text)
                startActivityForResult(intent, 1)
            }
        } catch (e: NullPointerException) {
        }
    }

    /**
     * Only resultCode 1 under request code 1 is handled. Any other result from the screens started
     * here is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> when (resultCode) {
                1 -> {
                    val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The clipboard is overwritten with empty text so a later getCopyString call
                    // does not offer the same link again. The returned desc is then handed to the
                    // adapter as type "3" when it names ".jd.com", otherwise as type "1".
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""))
                    if (data?.getSerializableExtra("desc").toString().contains(".jd.com")) {
                        adapter.setCopyString(data?.getSerializableExtra("desc").toString(), "3")
                    } else {
                        adapter.setCopyString(data?.getSerializableExtra("desc").toString(), "1")
                    }
                }
            }
        }
    }

    /**
     * Called from the page script with the full HTML. It scrapes fields by plain string search,
     * posts a history record and opens TaoBaoSkipJDInfoActivity.
     */
    inner class JsObject(private val context: Activity) {
        @JavascriptInterface
        fun getHtml(aHtml: String, itemId: String) {
            var title = ""
            var price = ""
            var dataArray = ""
            var imgs = ""
            // The title is the text between the first "<title>" and the next "</title>". If the
            // closing tag is missing, everything after the opening tag is kept.
            if (aHtml.indexOf("<title>") > 0) {
                title = aHtml.substring(aHtml.indexOf("<title>") + 7)
                if (title.indexOf("</title>") > 0) {
                    title = title.substring(0, title.indexOf("</title>"))
                }

            }
            // The result is cut at the first ']' and re-wrapped. For example,
            // "newColorSize":[{"a":1},{"b":2}] gives [{"a":1},{"b":2}]. A missing marker leaves
            // "", and a missing ']' gives "[]".
            if (aHtml.indexOf("\"newColorSize\":[") > 0) {
                dataArray = aHtml.substring(aHtml.indexOf("\"newColorSize\":[") + 16)
                dataArray = if (dataArray.indexOf("]") > 0) {
                    "[${dataArray.substring(0, dataArray.indexOf("]"))}]"
                } else {
                    "[]"
                }
            }
            if (aHtml.indexOf("{\"p\":\"") > 0) {
                // The offset of 5 lands on the value's opening quote, and substring(1, …) skips
                // it. For example, {"p":"59.90","x" gives "59.90".
                price = aHtml.substring(aHtml.indexOf("{\"p\":\"") + 5)
                if (price.indexOf("\",") > 0) {
                    price = price.substring(1, price.indexOf("\","))
                }

            }
            if (aHtml.indexOf("\"image\":") > 0) {
                // The first character after "image": is skipped. For example,
                // "image":["jfs/a.jpg","jfs/b.jpg"] gives "jfs/a.jpg","jfs/b.jpg", and the code
                // below turns the first entry into …/mobilecms/jfs/a.jpg.
                imgs = aHtml.substring(aHtml.indexOf("\"image\":") + 8)
                if (imgs.indexOf("]") > 0) {
                    imgs = imgs.substring(1, imgs.indexOf("]"))
                }
            }
            // A length over 2 means the array has content, since "[]" and "" both fail. Without a
            // variant array, the else branch sends a skuid instead.
            if (dataArray.length > 2) {
                val intent =
                    Intent(this@TaoBaoSkipInputActivity, TaoBaoSkipJDInfoActivity::class.java)
                intent.putExtra("array", dataArray)
                intent.putExtra("title", title)
                intent.putExtra("price", price)
                val imgUrl =
                    "https://m.360buyimg.com/mobilecms/${imgs.split(",").first()
                        .replace("\"", "")}"
                intent.putExtra("image", imgUrl)
                val jsonMap = HashMap<String, String>()
                jsonMap.put("name", title)
                jsonMap.put("img_url", imgUrl)
                jsonMap.put("price", price)
                jsonMap.put("currency_unit", "CNY")
                // Both branches record item_id from the id that getJDHtml parsed, not from skuid.
                jsonMap.put("item_id", "https://item.m.jd.com/product/$itemId.html")
                jsonMap.put("platform_class", "3")
                HttpHelps.get().putJsonObject("/user/ecom_his", jsonMap)
                this@TaoBaoSkipInputActivity.startActivityForResult(intent, 1)
            } else {
                val intent =
                    Intent(this@TaoBaoSkipInputActivity, TaoBaoSkipJDInfoActivity::class.java)
                var skuid = itemId
                // The skuid defaults to the page's item id. When a "ztzs":" value is present, its
                // text up to the next quote-comma is used instead. For example, "ztzs":"778","k"
                // gives "778".
                if (aHtml.indexOf("\"ztzs\":\"") > 0) {
                    skuid = aHtml.substring(aHtml.indexOf("\"ztzs\":\"") + 8)
                    if (skuid.indexOf("\",") > 0) {
                        skuid = skuid.substring(0, skuid.indexOf("\","))
                    }

                }
                intent.putExtra("skuid", skuid)
                intent.putExtra("array", dataArray)
                intent.putExtra("title", title)
                intent.putExtra("price", price)
                intent.putExtra(
                    "image",
                    "https://m.360buyimg.com/mobilecms/${imgs.split(",").first()
                        .replace("\"", "")}"
                )
                val imgUrl =
                    "https://m.360buyimg.com/mobilecms/${imgs.split(",").first()
                        .replace("\"", "")}"
                val jsonMap = HashMap<String, String>()
                jsonMap.put("name", title)
                jsonMap.put("img_url", imgUrl)
                jsonMap.put("price", price)
                jsonMap.put("currency_unit", "CNY")
                jsonMap.put("item_id", "https://item.m.jd.com/product/$itemId.html")
                jsonMap.put("platform_class", "3")
                HttpHelps.get().putJsonObject("/user/ecom_his", jsonMap)
                this@TaoBaoSkipInputActivity.startActivityForResult(intent, 1)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The progress view is cleared on every resume, including a return from a detail screen.
        findViewById<View>(R.id.login_progress).visibility = View.GONE
        val taobaoCartDot = findViewById<View>(R.id.taobao_input_cart_dot)
        // The dot appears only when the stored value is longer than two characters, so a value
        // such as "[]" keeps it hidden.
        if (PreferencesUtil.getString("bp_cart", "").length > 2) {
            taobaoCartDot.visibility = View.VISIBLE
        } else {
            taobaoCartDot.visibility = View.INVISIBLE
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, so no page load or script callback
        // outlives the activity.
        webView?.destroy()
        super.onDestroy()
    }
}
