/*
 * Lets the user enter a product link to monitor and opens the detail screen for the item ID found
 * in it. On start it spins the header image until onDestroy, lists input rows through the adapter,
 * and after onCreate checks the clipboard for an m.tb.cn link. Each adapter click either resolves a
 * pasted short link through the server or cuts the ID out of a URL directly; both paths open
 * MonitoringInfoActivity with that ID and the current platform type. Every child screen uses
 * request code 1, and a result code of 1 feeds the returned "desc" text back into the adapter.
 */
package com.example.tanhuos.ui.monitoring

import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.view.OptionsPickerView
import com.example.tanhuos.R
import com.example.tanhuos.api.ResponseBody
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.taobao.MonitoringInputAdpter
import com.example.tanhuos.ui.taobao.TaoBaoCopyActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.rayhahah.library.core.EHttp

class MonitoringInputActivity : BaseActivity() {
    private lateinit var linerLayoutManager : LinearLayoutManager
    private lateinit var adapter: MonitoringInputAdpter
    private lateinit var recyclerview :RecyclerView
    private var selectRow = 0
    private var pvNoLinkOptions: OptionsPickerView<String>? = null
    private var typeTitle = mutableListOf("全部")
    private var typeIds = mutableListOf("全部")
    /**
     * Platform code sent as the "type" extra with every item launch; it starts as "1" and is
     * replaced whenever the adapter reports a platform.
     */
    private var type = "1"
    /** Spins the header image from onCreate until onDestroy cancels it. */
    private var headerAnimator: ObjectAnimator? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitoring_input)
        findViewById<ImageButton>(R.id.monitoring_input_back).clickWithTrigger {
            finish()
        }

        // One full turn every 9000 ms, restarted forever, with a linear interpolator so the speed
        // stays constant.
        headerAnimator = ObjectAnimator.ofFloat(findViewById<View>(R.id.monitoring_input_top_img), "rotation", 0f, 360f).apply {
            repeatMode = ObjectAnimator.RESTART
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            duration = 9000
            start()
        }

        adapter = MonitoringInputAdpter(this)
        linerLayoutManager = LinearLayoutManager(this)
        linerLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview = findViewById(R.id.monitoring_input_recyclerview)
        recyclerview.layoutManager =linerLayoutManager
        recyclerview.adapter = adapter

        // The first argument picks the path: 0 treats itemData as pasted text that holds a short
        // link, and any other value treats it as a URL. For a URL such as "...?id=123&spm=x" the
        // value of the "?id=" or "&id=" parameter up to the next "&" becomes the item ID, here
        // "123"; text without either is ignored.
        adapter.setItemSkipListener { position, itemData, publicTime ->
            when (position) {
                0 -> {
                    // An empty result means no usable link was found, so no request is sent;
                    // getUrlString has already shown a toast when the prefix is missing.
                    if (getUrlString(itemData).isNotEmpty()) {
                        requestTaoBaoShortUrl(getUrlString(itemData))
                    }
                }
                else -> {
                    var idStart = itemData.indexOf("?id=")
                    if (idStart < 0) idStart = itemData.indexOf("&id=")
                    if (idStart >= 0) {
                        val itemId = itemData.substring(idStart + 4).substringBefore("&")
                        val intent = Intent(this, MonitoringInfoActivity::class.java)
                        intent.putExtra("itemId", itemId)
                        intent.putExtra("type", type)
                        startActivityForResult(intent, 1)
                    }
                }
            }
        }

        // Only "1" and "2" change the header colour; any other value is still stored in type and
        // passed on to later launches.
        adapter.setPlatFormTypeListener {
            type = it
            if (it == "1") {
                findViewById<RelativeLayout>(R.id.monitoring_input_top).setBackgroundResource(R.color.TaoBaoColor)
            } else if (it == "2") {
                findViewById<RelativeLayout>(R.id.monitoring_input_top).setBackgroundResource(R.color.TamllColor)
            }
        }

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val findFirstVisibleItemPosition = linerLayoutManager.findFirstVisibleItemPosition()
                val one_item = linerLayoutManager.findViewByPosition(findFirstVisibleItemPosition)!!
                // Scroll distance is estimated as the first visible position times that row's
                // height minus its top, which assumes equal row heights. For example, position 0
                // with top -300 gives 300 px, compared with 117 dp minus the status bar height;
                // past that point the back icon turns black and the title is shown.
                if( findFirstVisibleItemPosition * one_item.height - one_item.top  >
                    ToolUtil.dip2px(this@MonitoringInputActivity, 117.0) - ToolUtil.statusBarHeight(this@MonitoringInputActivity)
                ){
                    findViewById<ImageButton>(R.id.monitoring_input_back).imageTintList = resources.getColorStateList(R.color.BlackColor)
                    findViewById<TextView>(R.id.monitoring_input_navi_view).visibility = View.VISIBLE
                }else{
                    findViewById<ImageButton>(R.id.monitoring_input_back).imageTintList = resources.getColorStateList(R.color.RealWhiteColor)
                    findViewById<TextView>(R.id.monitoring_input_navi_view).visibility = View.INVISIBLE
                }
            }
        })

        // post queues the clipboard check on the main thread, so it runs after onCreate has
        // returned and the window is being set up.
        window.decorView.post {
            getCopyString()
        }
    }

    /**
     * Sends the pasted short link to the server and expects data.data to hold the resolved long
     * URL. The markers "&id=", "&itemId=", "tmall.com/" and "taobao.com/" are tried in that order,
     * and the first one found decides how the ID is cut out.
     */
    fun requestTaoBaoShortUrl(url: String) {
        EHttp {
            this.url = "https://api.service.example/taobao/shortUrl"
            params {
                "url" - url
            }
        }.go<ResponseBody>({ data ->
                    var itemId = ""

                    if (data.data.indexOf("&id=") > 0) {
                        val itemStart = data.data.indexOf("&id=") + 4
                        val itemEnd = data.data.length
                        val itemIdEnd = data.data.substring(
                            itemStart,
                            itemEnd
                        )
                        // The ID runs up to the next "&" or to the end. Both "...&id=6789&spm=x"
                        // and "...&id=6789" give "6789".
                        itemId = if (itemIdEnd.indexOf("&") >= 0) {
                            val end = itemIdEnd.indexOf("&")
                            itemIdEnd.substring(0, end)
                        } else {
                            itemIdEnd
                        }
                    } else if (data.data.indexOf("&itemId=") > 0) {
                        val itemStart = data.data.indexOf("&itemId=") + 8
                        val itemEnd = data.data.length
                        val itemIdEnd = data.data.substring(
                            itemStart,
                            itemEnd
                        )
                        itemId = if (itemIdEnd.indexOf("&") >= 0) {
                            val end = itemIdEnd.indexOf("&")
                            itemIdEnd.substring(0, end)
                        } else {
                            itemIdEnd
                        }
                    } else if (data.data.indexOf("tmall.com/") > 0) {
                        val itemStart = data.data.indexOf("tmall.com/") + 10
                        val itemEnd = data.data.length
                        val itemIdEnd = data.data.substring(
                            itemStart,
                            itemEnd
                        )
                        itemId = if (itemIdEnd.indexOf(".htm") > 0) {
                            val end = itemIdEnd.indexOf(".htm")
                            itemIdEnd.substring(0, end)
                        } else {
                            ""
                        }
                    } else if (data.data.indexOf("taobao.com/") > 0) {
                        val itemStart = data.data.indexOf("taobao.com/") + 11
                        val itemEnd = data.data.length
                        val itemIdEnd = data.data.substring(
                            itemStart,
                            itemEnd
                        )
                        itemId = if (itemIdEnd.indexOf(".htm") > 0) {
                            val end = itemIdEnd.indexOf(".htm")
                            itemIdEnd.substring(0, end)
                        } else {
                            ""
                        }
                    }

                    // parseInt on the first character throws when that character is not a digit,
                    // and the catch removes it. Only one character is ever removed.
                    if (itemId.isNotEmpty()) {
                        // drop a leading non-digit character from the id
                        try {
                            val firstChar = itemId.substring(0, 1)
                            Integer.parseInt(firstChar)
                        } catch (e: Exception) {
                            val itemEnd = itemId.length
                            itemId = itemId.substring(1, itemEnd)
                        }
                        val intent = Intent(this, MonitoringInfoActivity::class.java)
                        intent.putExtra("itemId", itemId)
                        intent.putExtra("type", type)
                        startActivityForResult(intent, 1)
                    } else {
                        // Reached when no marker matched or the ID was empty.
                        ToolUtil.makeToast(
                            this,
                            "淘口令不可用"
                        ).show()
                    }
                })
    }

    /**
     * Looks only at the first clip item. If its text contains an m.tb.cn link, the whole text is
     * passed as "desc" to TaoBaoCopyActivity under request code 1. A NullPointerException during
     * these checks is caught and ignored, and the screen stays as it is.
     */
    fun getCopyString() {
        try {
            val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            if (cmb.primaryClip != null && cmb.primaryClip?.getItemAt(0)
                    ?.getText() != null && cmb.primaryClip?.getItemAt(0)?.getText()!!
                    .contains("https://m.tb.cn/")
            ) {
                val intent = Intent(this, TaoBaoCopyActivity::class.java)
                intent.putExtra("desc", cmb.primaryClip?.getItemAt(0)?.text)
                startActivityForResult(intent, 1)
            }
        } catch (e: NullPointerException) {
        }
    }

    // 获取淘口令
    fun getUrlString(code: String): String {
        var url = ""
        var hasNext = true
        if (code.contains("https://m.tb.cn/")) {
            var end = code.indexOf("https://m.tb.cn/") + 16
            url = "https://m.tb.cn/"
            while (hasNext) {
                // The scan must hit a stop character before the end of the text. If it runs that
                // far without one, the whole result is discarded and "" is returned.
                if (end < code.length) {
                    if (code.substring(end, end + 1) == " " || code.substring(end, end + 1) == ";" || code.substring(
                            end,
                            end + 1
                        ).toCharArray().first() >= 128.toChar()
                    ) {
                        hasNext = false
                    } else {
                        url += code.substring(end, end + 1)
                        end += 1
                    }
                } else {
                    hasNext = false
                    url = ""
                }
            }
        } else {
            ToolUtil.makeToast(this, "淘口令不可用").show()

        }
        return url
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Overwriting the clipboard with empty plain text means getCopyString will not find the
        // same link again. The returned "desc" extra is then handed to the adapter with "1".
        if (requestCode == 1 && resultCode == 1) {
            val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cmb.setPrimaryClip(ClipData.newPlainText("", ""))
            adapter.setCopyString(data?.getSerializableExtra("desc").toString(), "1")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        headerAnimator?.cancel()
    }
}
