/*
 * Deletes the selected cart rows from the activity's list. It then redraws the list, saves the
 * remaining items as JSON under "bp_cart", and shows or hides the bottom bar and manage controls
 * depending on whether anything is left. Selected positions are stored as strings and parsed with
 * toInt, so they are first reordered from highest to lowest before any removal.
 */
package com.example.tanhuos.ui.taobao

import android.view.View
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson

internal class CartSelectionRemover(private val outer: TaoBaoCartActivity.ManageClickCallback) : () -> Unit {
        override fun invoke() {
            val selectedList = outer.activity.selecteds
            val items = outer.activity.list
            // sort selected positions in descending order so removal doesn't shift later indices
            if (selectedList.size > 0) {
                for (i in 0..selectedList.size - 1) {
                    for (j in i + 1..selectedList.size - 1) {
                        if (selectedList[i].toInt() < selectedList[j].toInt()) {
                            val iStr = selectedList[i]
                            val jStr = selectedList[j]
                            selectedList.removeAt(i)
                            selectedList.add(i, jStr)
                            selectedList.removeAt(j)
                            selectedList.add(j, iStr)
                        }
                    }
                }
            }
            // Example: selected "1","3","2" sorts to "3","2","1". Removing index 3 first leaves
            // indices 2 and 1 still pointing at the same items as before.
            for (selectedPosition in selectedList) {
                items.removeAt(selectedPosition.toInt())
            }
            selectedList.clear()

            outer.activity.checkAll()
            outer.activity.adapter.refreshList(items)
            val cartStr = Gson().toJson(items)
            //写数据到当前bp
            if (outer.activity.intent.getStringExtra("type").equals("1"))
                PreferencesUtil.saveValue("bp_cart", cartStr)
            else
                PreferencesUtil.saveValue("bp_cart", cartStr)

            // An empty list serializes to "[]", which is two characters, so this branch means the
            // cart has no items left.
            if (cartStr.length <= 2) {
                outer.taobaoCartBottom.element.visibility = View.GONE
                outer.taobaoCartManage.element.visibility = View.GONE
            } else {
                outer.taobaoCartBottom.element.visibility = View.VISIBLE
                outer.taobaoCartManage.element.visibility = View.VISIBLE
            }
        }
    }
