/*
 * Shows one product passed in through intent extras (image, title, price, a JSON list of variants
 * and a fallback sku id). It lets the user pick a variant and a quantity from 1 to 20, then
 * forwards the choice to TaoBaoSkipActivity. The selected variant lives in the skuid field:
 * onCreate sets it first, and every tag click overwrites it and calls loadView, which rebuilds all
 * tags so only the matching one is highlighted. The next button reads skuid, the quantity text and
 * the price text at click time, so it always sends what is currently on screen.
 */
package com.example.tanhuos.ui.taobao

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson

class TaoBaoSkipJDInfoActivity : BaseActivity() {

    private lateinit var flowLayout: RelativeLayout
    /**
     * Sku id of the selected variant. Both loadView and the next-button handler compare it with
     * each item's "skuId" as a string, so they always agree on the choice.
     */
    private var skuid = ""
    /**
     * Variants parsed from the "array" extra, read through the keys "skuId", "1", "2" and "3".
     * When it is empty, loadView draws only the prompt label.
     */
    private var items: List<Map<String, Any>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_info)
        setStatusBarColor()

        findViewById<ImageButton>(R.id.taobao_info_back).clickWithTrigger {
            finish()
        }

        // The cart badge, add-to-cart button and bottom spacer of the shared layout are hidden, so
        // the next button is the only action.
        findViewById<FrameLayout>(R.id.taobao_info_cart_layout).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.taobao_info_add_cart).visibility = View.GONE
        findViewById<TextView>(R.id.taobao_info_bottom_space).visibility = View.GONE
        val btnNext = findViewById<TextView>(R.id.taobao_info_next).apply {
            text = "定时跳转"
            setTextColor(resources.getColor(R.color.RealWhiteColor))
            setBackgroundResource(R.drawable.shape_red_22dp)
        }

        val img = findViewById<ImageView>(R.id.taobao_info_img)
        Glide.with(this).load(intent.getStringExtra("image")).into(img!!)
        findViewById<TextView>(R.id.taobao_info_goods_name).text =
            intent.getStringExtra("title")
        findViewById<TextView>(R.id.taobao_info_price).text =
            "¥" + intent.getStringExtra("price")
        findViewById<TextView>(R.id.taobao_info_num).visibility = View.INVISIBLE

        val sumView = findViewById<TextView>(R.id.taobao_info_sum)
        val btnDelete = findViewById<ImageView>(R.id.taobao_info_delete).apply {
            // The quantity is kept only as sumView's text. At "1" the value is left unchanged, so
            // it never drops below 1; for example "3" becomes "2", which enables plus again.
            clickWithTrigger { v ->
                if (sumView.text == "1") {
                    v.isEnabled = false
                } else if (sumView.text == "2") {
                    v.isEnabled = true
                    val sum = sumView.text.toString().toInt().minus(1)
                    sumView.text = sum.toString()
                } else {
                    v.isEnabled = true
                    this@TaoBaoSkipJDInfoActivity.findViewById<View>(R.id.taobao_info_add).isEnabled = true
                    val sum = sumView.text.toString().toInt().minus(1)
                    sumView.text = sum.toString()
                }
            }
        }

        val btnAdd = findViewById<ImageView>(R.id.taobao_info_add).apply {
            // Mirrors the minus button with an upper bound: "20" is left unchanged, so the count
            // tops out at 20; for example "19" becomes "20", and "1" becomes "2" with minus
            // enabled again.
            clickWithTrigger { v ->
                if (sumView.text == "20") {
                    v.isEnabled = false
                } else if (sumView.text == "19") {
                    v.isEnabled = true
                    val sum = sumView.text.toString().toInt().plus(1)
                    sumView.text = sum.toString()
                } else {
                    v.isEnabled = true
                    btnDelete.isEnabled = true
                    val sum = sumView.text.toString().toInt().plus(1)
                    sumView.text = sum.toString()
                }
            }
        }

        flowLayout = findViewById(R.id.taobao_info_view)

        // An extra of two characters or fewer, such as an empty JSON array "[]", is treated as
        // having no variants.
        if (intent.getStringExtra("array").length > 2) {
            // Gson returns each element as a generic map, so every later read of skuId goes
            // through toString().
            items = Gson().fromJson(
                intent.getStringExtra("array"),
                MutableList::class.java
            ) as List<Map<String, Any>>
            // The first variant is the default selection. The "skuid" extra is used only when the
            // parsed list is empty.
            skuid = if (items.size > 0) items.first()["skuId"].toString()
            else intent.getStringExtra("skuid")
        } else {
            skuid = intent.getStringExtra("skuid")
        }

        // Must run after items and skuid are set, so the first highlight matches the default
        // selection.
        loadView()

        btnNext.clickWithTrigger {
            // Read before the local intent below shadows the activity's intent, so the image still
            // comes from the incoming extras.
            val img = intent.getStringExtra("image")

            val intent = Intent(this, TaoBaoSkipActivity::class.java)
            intent.putExtra("type", "3")
            val map = mutableMapOf<String, Any>()
            val title = findViewById<TextView>(R.id.taobao_info_goods_name).text
            map["name"] = title
            // desc is the joined labels of the variant whose skuId matches the selection. If none
            // matches, desc is left out of the map.
            for (item in items) {
                if (skuid == item["skuId"].toString()) {
                    map["desc"] = "" + item["1"] + item["2"] + item["3"]
                    break
                }
            }
            val sum = sumView.text
            map["sum"] = sum
            // Drops the currency character added in onCreate; for example "¥19.9" gives "19.9".
            val price = findViewById<TextView>(R.id.taobao_info_price).text
                .subSequence(1, findViewById<TextView>(R.id.taobao_info_price).text.length)
            map["price"] = price.toString()
            map["skuid"] = skuid
            map["img"] = img
            // Sent as a one-element list under "resultArray", with type "3" and request code 1.
            val arr = listOf(map)
            intent.putExtra("resultArray", Gson().toJson(arr))
            startActivityForResult(intent, 1)
        }
    }

    /**
     * 生成分类标签，并按屏幕宽度换行排布
     */
    fun loadView() {
        // Each call rebuilds every view, which is how a tag click moves the highlight.
        flowLayout.removeAllViews()

        // x offset for the next tag and y offset of the current row. Tags are placed by margins
        // inside the RelativeLayout rather than measured.
        var hTMPMarginRight = 0
        var hTMPMarginTop = 0

        val columnLayout = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val promptView = TextView(this).apply {
            text = "分类"
            setLines(1)
            setTextColor(resources.getColor(R.color.BlackColor))
            textSize = 16.0f
            val dip7 = ToolUtil.dip2px(this@TaoBaoSkipJDInfoActivity, 7.0)
            val space =
                ToolUtil.mScreenWidth(this@TaoBaoSkipJDInfoActivity).toInt() -
                        ToolUtil.dip2px(this@TaoBaoSkipJDInfoActivity, 110.0)

            // The right padding of screen width minus 110dp stretches the label so it fills the
            // first row on its own.
            setPadding(0, dip7, space, dip7)
            layoutParams = columnLayout.apply { leftMargin = 0 }
        }
        flowLayout.addView(promptView, promptView.layoutParams)

        // The first row of tags starts 50dp below the label.
        hTMPMarginTop += ToolUtil.dip2px(this, 50.0)

        for (title in items) {
            val btnTag = TextView(this).apply {
                text = "" + title["1"] + title["2"] + title["3"]
                setLines(1)
                if (skuid == title["skuId"].toString()) {
                    setTextColor(resources.getColor(R.color.RealWhiteColor))
                    setBackgroundResource(R.drawable.shape_red_22dp)
                } else {
                    setTextColor(resources.getColor(R.color.BlackColor))
                    setBackgroundResource(R.drawable.shape_grey_border_17dp)
                }
                textSize = 14.0f

                val dip16 = ToolUtil.dip2px(this@TaoBaoSkipJDInfoActivity, 16.0)
                val dip7 = ToolUtil.dip2px(this@TaoBaoSkipJDInfoActivity, 7.0)
                setPadding(dip16, dip7, dip16, dip7)

                clickWithTrigger {
                    skuid = title["skuId"].toString()
                    loadView()
                }
            }

            // Tag width is estimated at 42 px per character instead of being measured.
            val textLength = ("" + title["1"] + title["2"] + title["3"]).length
            val dip32 = ToolUtil.dip2px(this@TaoBaoSkipJDInfoActivity, 32.0)
            val space = ToolUtil.mScreenWidth(this@TaoBaoSkipJDInfoActivity) -
                    ToolUtil.dip2px(this@TaoBaoSkipJDInfoActivity, 40.0)

            // A tag whose estimate plus 32dp reaches screen width minus 40dp always starts a new
            // row at x 0.
            if (textLength * 42 + dip32 >= space) {
                hTMPMarginRight = 0
                hTMPMarginTop += ToolUtil.dip2px(this, 50.0)
            } else {
                val dip20 = ToolUtil.dip2px(this@TaoBaoSkipJDInfoActivity, 20.0)
                val dip44 = ToolUtil.dip2px(this@TaoBaoSkipJDInfoActivity, 44.0)
                val width =
                    ToolUtil.mScreenWidth(this) - dip20
                // Otherwise the tag wraps only if it would pass screen width minus 20dp from the
                // current x. Example on a 1080 px screen at density 3: x 600 with 5 characters
                // gives 600+210+132 = 942, which is not above 1020, so it stays on the row.
                if (hTMPMarginRight + textLength * 42 + dip44 > width) {
                    hTMPMarginRight = 0
                    hTMPMarginTop += ToolUtil.dip2px(this, 50.0)
                }
            }

            val btnTagParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            btnTagParams.leftMargin = hTMPMarginRight
            btnTagParams.topMargin = hTMPMarginTop
            btnTag.layoutParams = btnTagParams

            flowLayout.addView(btnTag, btnTagParams)

            // Advances x by the estimated text width plus 56dp, which covers the 32dp of
            // horizontal padding and the gap before the next tag.
            hTMPMarginRight += ToolUtil.dip2px(this, 56.0) + textLength * 42
        }
    }
}
