/*
 * Shows a product's image, title and price, lets the user pick one option and a quantity, then
 * opens TaoBaoJDBPActivity with the choice as JSON. onCreate reads the launching intent's extras,
 * hides the cart controls and picks the first selection. loadView builds the option chips by hand
 * inside a RelativeLayout. Tapping a chip changes skuid and calls loadView again, so skuid is the
 * state shared by the highlight and by the "desc" value sent on.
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

class TaoBaoJDInfoActivity : BaseActivity() {

    /**
     * Selected option id, compared as a string with each option's "skuId" value, both when
     * highlighting chips and when building "desc".
     */
    private var skuid = ""
    /**
     * Options parsed from the "array" extra; each label is the values under "1", "2" and "3"
     * joined together.
     */
    private var items = listOf<Map<String, Any>>()
    private lateinit var flowLayout: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_info)

        setStatusBarColor()

        findViewById<ImageButton>(R.id.taobao_info_back).clickWithTrigger {
            finish()
        }

        findViewById<FrameLayout>(R.id.taobao_info_cart_layout).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.taobao_info_add_cart).visibility = View.GONE
        findViewById<TextView>(R.id.taobao_info_bottom_space).visibility = View.GONE

        val next = findViewById<TextView>(R.id.taobao_info_next)
        next.text = "生成BP"
        next.setTextColor(resources.getColor(R.color.RealWhiteColor))
        next.setBackgroundResource(R.drawable.shape_purple_22dp)

        val inform = findViewById<ImageView>(R.id.taobao_info_img)
        Glide.with(this).load(intent.getStringExtra("image")).into(inform)
        findViewById<TextView>(R.id.taobao_info_goods_name).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.taobao_info_price).text = "¥"+intent.getStringExtra("price")

        findViewById<TextView>(R.id.taobao_info_num).visibility = View.INVISIBLE

        val delete = findViewById<ImageView>(R.id.taobao_info_delete)
        val add = findViewById<ImageView>(R.id.taobao_info_add)
        add.imageTintList = resources.getColorStateList(R.color.BPPurpleColor)
        val sum = findViewById<TextView>(R.id.taobao_info_sum)
        // The quantity is kept only in sum's text, which is parsed and rewritten on each tap and
        // read back as "sum" when the next screen is opened. It does not go below 1.
        delete.clickWithTrigger {
            if (sum.text.toString().toInt() > 1) sum.text = (sum.text.toString().toInt() - 1).toString()
        }
        add.clickWithTrigger {
            sum.text = (sum.text.toString().toInt() + 1).toString()
        }

        flowLayout = findViewById(R.id.taobao_info_view)

        // A value of length two or less, such as "[]", counts as no options, and the "skuid" extra
        // is used as is.
        if (intent.getStringExtra("array")!!.length > 2) {
            items = Gson().fromJson(intent.getStringExtra("array"), List::class.java) as List<Map<String, Any>>
            skuid = if (items.isNotEmpty()) {
                items.first()["skuId"].toString()
            } else {
                intent.getStringExtra("skuid")!!
            }
        } else {
            skuid = intent.getStringExtra("skuid")!!
        }

        this.loadView()

        // The image URL is read first because the local intent declared below hides the activity's
        // own intent.
        next.clickWithTrigger {
            val imgUrl = intent.getStringExtra("image")

            val intent = Intent(this, TaoBaoJDBPActivity::class.java)
            intent.putExtra("type", "3")
            val dic: MutableMap<String, Any> = mutableMapOf()
            dic["name"] = findViewById<TextView>(R.id.taobao_info_goods_name).text
            for (item in items) {
                val itemId = item["skuId"].toString()
                if (skuid == itemId) {
                    // This uses the same joining as the chip label; if no option matches skuid,
                    // "desc" is left out of dic.
                    dic["desc"] = "" + item["1"] + item["2"] + item["3"]
                    break
                }
            }
            dic["sum"] = sum.text
            // Drops the leading "¥" that onCreate put in front of the price.
            dic["price"] = findViewById<TextView>(R.id.taobao_info_price).text.subSequence(1, findViewById<TextView>(
                R.id.taobao_info_price).text.length).toString()
            dic["skuid"] = skuid
            dic["img"] = imgUrl!!
            intent.putExtra("dic", Gson().toJson(dic))
            startActivity(intent)
        }
    }

    /**
     * Clears the layout and lays out the "分类" heading, then one chip per option. Each chip gets
     * explicit left and top margins, which makes the layout a flow layout.
     */
    fun loadView() {
        flowLayout.removeAllViews()

        val classify = TextView(this)
        classify.text = "分类"
        classify.setLines(1)
        classify.setTextColor(resources.getColor(R.color.BlackColor))
        classify.textSize = 16f
        // The large right padding stretches the heading across nearly the full screen width.
        classify.setPadding(0,ToolUtil.dip2px(this, 7.0),
            ToolUtil.mScreenWidth(this).toInt() - ToolUtil.dip2px(this, 110.0),ToolUtil.dip2px(this, 7.0))
        val classifyParam  = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        classifyParam.leftMargin = 0
        classify.layoutParams = classifyParam
        flowLayout.addView(classify, classifyParam)

        // mRight is the left margin of the next chip and mTop is the top of its row; rows start
        // below the heading and are 50dp apart.
        var mRight = 0
        var mTop = ToolUtil.dip2px(this,50.0)
        for (item in items) {
            val textView = TextView(this)
            textView.text = "" + item["1"] + item["2"] + item["3"]
            textView.setLines(1)
            val aSkuid = item["skuId"].toString()
            if (skuid == aSkuid) {
                textView.setTextColor(resources.getColor(R.color.RealWhiteColor))
                textView.setBackgroundResource(R.drawable.shape_purple_22dp)
            } else {
                textView.setTextColor(resources.getColor(R.color.BlackColor))
                textView.setBackgroundResource(R.drawable.shape_grey_border_17dp)
            }
            textView.textSize = 14f
            textView.setPadding(ToolUtil.dip2px(this,16.0),ToolUtil.dip2px(this,7.0),ToolUtil.dip2px(this,16.0),ToolUtil.dip2px(this,7.0))
            textView.clickWithTrigger {
                skuid = aSkuid
                this.loadView()
            }

            // start a new row when the option does not fit in the current one
            if ((""+item["1"]+item["2"]+item["3"]).length*42+ToolUtil.dip2px(this,32.0)>=ToolUtil.mScreenWidth(this)-ToolUtil.dip2px(this,40.0)) {
                // A chip's width is estimated at 42 px per character plus dip2px(32.0). A label
                // too wide for a row on its own still starts a new row at margin 0.
                mTop += ToolUtil.dip2px(this,50.0)
                mRight = 0

            } else if ((mRight+(""+item["1"]+item["2"]+item["3"]).length*42+ToolUtil.dip2px(this,44.0))>ToolUtil.mScreenWidth(this)-ToolUtil.dip2px(this,20.0)) {
                // This branch wraps when the chip would run past the right edge. If dip2px maps
                // 44.0 to 132 and 20.0 to 60 on a 1080 px screen, a 10-character label (420 px)
                // wraps once mRight is over 468.
                mTop += ToolUtil.dip2px(this,50.0)
                mRight = 0
            }
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            params.leftMargin = mRight
            params.topMargin = mTop
            textView.layoutParams = params

            flowLayout.addView(textView, params)

            // Advances by the estimated width plus dip2px(56.0), which leaves a gap before the
            // next chip.
            mRight = mRight + ("" + item["1"] + item["2"] + item["3"]).length*42 + ToolUtil.dip2px(this,56.0)
        }
    }
}
