/*
 * Lists the cart stored as JSON under "bp_cart". The user can select rows, delete the selected
 * rows, open one item in the Taobao app, or pass the selected positions on to TaoBaoSkipActivity.
 * The activity owns list and selecteds, and checkAll copies selecteds into the adapter and updates
 * the select-all icon, so every change to selecteds is followed by checkAll. Each time the screen
 * returns, onResume reloads the list from preferences and clears the selection, so positions
 * always match the stored array.
 */
package com.example.tanhuos.ui.taobao

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.IosBottomListWindow
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.SkipUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import kotlin.jvm.internal.Ref

/**
 * The stored cart "bp_cart" (extra type: "1" from the flash-link screen, "2"/"3" from the timed
 * skip screen's Taobao/Tmall tab). Rows are selected by their positions kept as strings.
 */
class TaoBaoCartActivity : BaseActivity() {
    /**
     * Replaced as a whole on each onResume by the parsed preference, so edits here are not written
     * back to "bp_cart".
     */
    var list = mutableListOf<MutableMap<String, Any>>()
    /**
     * Selected row positions as decimal strings such as "0" or "2", kept in click order rather
     * than row order.
     */
    var selecteds = mutableListOf<String>()
    lateinit var adapter: TaoBaoCartAdpter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_cart)
        setStatusBarColor()
        findViewById<ImageButton>(R.id.taobao_cart_back).clickWithTrigger { finish() }
        // The adapter gets its own lists: refreshList and refrenSelecteds copy into them.
        adapter = TaoBaoCartAdpter(intent.getStringExtra("type") ?: "1", mutableListOf(), mutableListOf(), this)
        val recyclerview = findViewById<RecyclerView>(R.id.taobao_cart_recyclerview)
        recyclerview.layoutManager = LinearLayoutManager(this)
        recyclerview.adapter = adapter
        adapter.setOnItemClick(object : TaoBaoCartAdpter.OnItemClickListener {
            override fun OnItemClick(view: View, position: Int, select: Boolean) {
                if (select) {
                    // remove returns false when the position was not selected, so this one line
                    // toggles: a selected row is removed and an unselected one is added.
                    if (!selecteds.remove(position.toString())) selecteds.add(position.toString())
                    checkAll()
                } else {
                    // A plain row click opens that row's item page through SkipUtil, using its
                    // "itemid".
                    SkipUtil.skip("3", listOf("taobao://item.taobao.com/item.htm?id=" + list[position]["itemid"]), this@TaoBaoCartActivity)
                }
            }
        })
        findViewById<View>(R.id.taobao_cart_check_all).clickWithTrigger {
            // Decided before clearing. If any row is unselected, every row gets selected;
            // otherwise the selection is emptied. With 3 rows and 1 selected, selecteds becomes
            // "0", "1", "2". With an empty list, 0 < 0 is false, so nothing is selected.
            val all = selecteds.size < list.size
            selecteds.clear()
            if (all) selecteds.addAll(list.indices.map { it.toString() })
            checkAll()
        }
        findViewById<TextView>(R.id.taobao_cart_next).clickWithTrigger {
            if (selecteds.isEmpty()) {
                ToolUtil.makeToast(this, "请选择商品").show()
            } else {
                val intent = Intent(this, TaoBaoSkipActivity::class.java)
                // Cart type "3" becomes skip type "2"; every other cart type becomes "1".
                intent.putExtra("type", if (this.intent.getStringExtra("type") == "3") "2" else "1")
                // Only positions are sent, so the next screen has to read "bp_cart" in the same
                // order for them to mean the same rows.
                intent.putExtra("selecteds", Gson().toJson(selecteds))
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Wrapped in Refs so that ManageClickCallback, and the remover it creates, reach these
        // same views.
        val taobaoCartBottom = Ref.ObjectRef<View>()
        taobaoCartBottom.element = findViewById(R.id.taobao_cart_bottom)
        val taobaoCartManage = Ref.ObjectRef<View>()
        taobaoCartManage.element = findViewById(R.id.taobao_cart_manage)
        // The "[]" default makes a missing cart parse to an empty list.
        list = Gson().fromJson(PreferencesUtil.getString("bp_cart", "[]"), List::class.java) as MutableList<MutableMap<String, Any>>
        // The stored order may have changed while the screen was away, so old positions are
        // dropped.
        selecteds.clear()
        checkAll()
        adapter.refreshList(list)
        val visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        taobaoCartBottom.element.visibility = visibility
        taobaoCartManage.element.visibility = visibility
        // The callback holds this activity, so at click time it reads the current selecteds and
        // list.
        taobaoCartManage.element.clickWithTrigger(ManageClickCallback(this, taobaoCartBottom, taobaoCartManage))
    }

    /** Shows whether every row is selected and redraws the rows' selection. */
    fun checkAll() {
        // The icon is ticked only when the list is non-empty and every row is selected.
        findViewById<ImageView>(R.id.taobao_cart_check_all_img).setImageResource(
            if (list.isNotEmpty() && selecteds.size == list.size) R.mipmap.icon_box_sel else R.mipmap.icon_box_nor)
        adapter.refrenSelecteds(selecteds)
    }

    /** The delete click: asks first, then CartSelectionRemover removes the selected rows. */
    class ManageClickCallback(
        val activity: TaoBaoCartActivity,
        val taobaoCartBottom: Ref.ObjectRef<View>,
        val taobaoCartManage: Ref.ObjectRef<View>
    ) : (View) -> Unit {
        override fun invoke(view: View) {
            // Nothing to delete, so the confirmation list is not shown.
            if (activity.selecteds.isEmpty()) {
                ToolUtil.makeToast(activity, "请选择商品").show()
                return
            }
            IosBottomListWindow(activity).setTitle("是否删除所选商品？")
                .setItem("删除", activity.resources.getColor(R.color.RedColor), CartSelectionRemover(this))
                .setCancelButton("取消", activity.resources.getColor(R.color.BlackColor)).show()
        }
    }
}
