/*
 * Loads a Taobao/Tmall item from /taobao/item and shows its picture, name, price and options. The
 * chosen option is kept in skuid and the quantity in the sum text view. chosen builds a cart row
 * from that state, which is either appended to the "bp_cart" JSON array or handed on by onNext.
 * Subclasses override cartType and onNext and reuse next. item stays empty until the request
 * succeeds, so the add-to-cart and next clicks do nothing before then.
 */
package com.example.tanhuos.ui.taobao

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson

/**
 * A Taobao/Tmall item (extras itemId, type, public_time) on the layout of the JD info screen: its
 * options, a quantity, add to cart, and "生成BP" opening TaoBaoBPSingleActivity.
 */
open class TaoBaoInfoActivity : BaseActivity() {
    /**
     * The item source, sent with the request and passed on to the next screen; it defaults to "1".
     */
    protected var type = "1"
    protected var itemId = ""
    protected var item = mapOf<String, Any>()
    private var skuid = ""
    protected lateinit var next: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_info)
        setStatusBarColor()
        findViewById<ImageButton>(R.id.taobao_info_back).clickWithTrigger { finish() }
        type = intent.getStringExtra("type") ?: "1"
        itemId = intent.getStringExtra("itemId") ?: ""
        val sum = findViewById<TextView>(R.id.taobao_info_sum)
        findViewById<ImageView>(R.id.taobao_info_delete).clickWithTrigger {
            // The quantity never drops below 1, and the text must hold an integer; for example,
            // "3" becomes "2".
            if (sum.text.toString().toInt() > 1) sum.text = (sum.text.toString().toInt() - 1).toString()
        }
        findViewById<ImageView>(R.id.taobao_info_add).clickWithTrigger {
            sum.text = (sum.text.toString().toInt() + 1).toString()
        }
        findViewById<FrameLayout>(R.id.taobao_info_cart_layout).clickWithTrigger {
            startActivity(Intent(this, TaoBaoCartActivity::class.java).putExtra("type", cartType()))
        }
        findViewById<TextView>(R.id.taobao_info_add_cart).clickWithTrigger {
            if (item.isNotEmpty()) {
                // Reads the whole array, appends one row and writes it all back, so adding the
                // same option twice gives two rows.
                val cart = Gson().fromJson(PreferencesUtil.getString("bp_cart", "[]"), List::class.java) as MutableList<Any>
                cart.add(chosen())
                PreferencesUtil.saveValue("bp_cart", Gson().toJson(cart))
                showCartNum()
                ToolUtil.makeToast(this, "已加入购物车").show()
            }
        }
        next = findViewById(R.id.taobao_info_next)
        next.text = "生成BP"
        next.clickWithTrigger {
            if (item.isNotEmpty()) onNext()
        }
        HttpHelps.get().get("/taobao/item", hashMapOf("itemId" to itemId, "type" to type)).success {
            // The response is used as a map with "img", "name", "price" and "skus" keys.
            item = it as Map<String, Any>
            Glide.with(this).load(item["img"].toString()).into(findViewById<ImageView>(R.id.taobao_info_img))
            findViewById<TextView>(R.id.taobao_info_goods_name).text = item["name"].toString()
            findViewById<TextView>(R.id.taobao_info_price).text = "¥" + item["price"]
            // The first option is preselected; when there are no options, skuid stays "".
            skuid = skus().firstOrNull()?.get("skuId")?.toString() ?: ""
            loadView()
        }.error {
            ToolUtil.makeToast(this, it.msg).show()
        }.setLifecycle(this)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the badge on return from the cart, where rows may have been deleted.
        showCartNum()
    }

    protected open fun cartType() = "1"

    protected open fun onNext() {
        val intent = Intent(this, TaoBaoBPSingleActivity::class.java)
        intent.putExtra("type", type)
        // Only the id, option and quantity are sent; "sum" is the string from the quantity field.
        intent.putExtra("info", Gson().toJson(mapOf("itemid" to itemId, "skuid" to skuid, "sum" to chosen()["sum"])))
        startActivity(intent)
    }

    /**
     * A missing or non-list "skus" value gives an empty list.
     */
    private fun skus() = (item["skus"] as? List<Map<String, Any>>) ?: listOf()

    /** The item as a cart row: the chosen option and quantity. */
    protected fun chosen() = mutableMapOf(
        "itemid" to itemId, "skuid" to skuid, "name" to item["name"].toString(),
        "desc" to (skus().firstOrNull { it["skuId"].toString() == skuid }?.get("name") ?: "").toString(),
        "price" to item["price"].toString(), "img" to item["img"].toString(),
        "sum" to findViewById<TextView>(R.id.taobao_info_sum).text.toString()
    )

    private fun showCartNum() {
        // Only the row count is shown, parsed from the stored array on each call.
        val num = (Gson().fromJson(PreferencesUtil.getString("bp_cart", "[]"), List::class.java)).size
        findViewById<TextView>(R.id.taobao_info_num).text = num.toString()
    }

    /** One option a row, the chosen one highlighted. */
    private fun loadView() {
        val flowLayout = findViewById<RelativeLayout>(R.id.taobao_info_view)
        // Rebuilt in full on every option click, because each view gets its selected colors only
        // when it is created.
        flowLayout.removeAllViews()
        for ((i, sku) in skus().withIndex()) {
            val textView = TextView(this)
            textView.text = sku["name"].toString()
            val selected = sku["skuId"].toString() == skuid
            textView.setTextColor(resources.getColor(if (selected) R.color.RealWhiteColor else R.color.BlackColor))
            textView.setBackgroundResource(if (selected) R.drawable.shape_purple_22dp else R.drawable.shape_grey_border_17dp)
            textView.setPadding(ToolUtil.dip2px(this, 16.0), ToolUtil.dip2px(this, 7.0), ToolUtil.dip2px(this, 16.0), ToolUtil.dip2px(this, 7.0))
            textView.clickWithTrigger {
                skuid = sku["skuId"].toString()
                loadView()
            }
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Rows are stacked by a top margin of 50 dp times their index, so option 2 sits 100 dp
            // down.
            params.topMargin = i * ToolUtil.dip2px(this, 50.0)
            flowLayout.addView(textView, params)
        }
    }
}
