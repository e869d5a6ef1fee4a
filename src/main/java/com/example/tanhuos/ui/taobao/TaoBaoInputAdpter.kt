/*
 * Drives a RecyclerView that shows a search header followed by either a "future" list or a history
 * list for one of three platform tabs. Per-platform arrays live in listMap and historyMap. They
 * are first filled from cached JSON in preferences and then replaced by network responses. mList
 * is a copy of whichever array matches the current platform and listType, and every switch clears
 * it, refills it and calls notifyDataSetChanged. Header clicks change platform, listType and
 * copyString, and onBindViewHolder reads them back to style the header; row clicks and searches
 * are reported through itemSkipListener and tab changes through changePlatFromListener.
 */
package com.example.tanhuos.ui.taobao

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.PreferencesUtilCache
import com.example.tanhuos.utils.SkipUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.util.Calendar

/**
 * Adapter position 0 is always the header; positions from 1 on are either mList rows or a single
 * no-data row.
 */
class TaoBaoInputAdpter(context: Context): androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>(){
    private var context: Context
    /**
     * Future-list arrays keyed by platform "1", "2" and "3"; "1" and "2" are fed by the same
     * requests and can hold the same JsonArray object until a brand is picked.
     */
    private var listMap  = hashMapOf("1" to JsonArray(),"2" to JsonArray(),"3" to JsonArray())
    /**
     * History arrays keyed by platform, filled like listMap; "1" and "2" come from the same Taobao
     * history response.
     */
    private var historyMap  = hashMapOf("1" to JsonArray(),"2" to JsonArray(),"3" to JsonArray())
    // key: listType + platform
    private var loadedMap = hashMapOf("11" to false,"12" to false,"13" to false,"21" to false,"22" to false,"23" to false)
    /**
     * Rows on screen, copied from listMap or historyMap; mList[i] is bound at adapter position i +
     * 1.
     */
    private var mList: ArrayList<JsonElement>
    /**
     * Banner config chosen by getBanner; while it lacks "img_url" the header shows no banner.
     */
    private var bannerData: JsonObject
    /**
     * Compared with the "type.key" of each banner entry to pick the banner for this screen.
     */
    private val type = "bp"
    /**
     * "1", "2" or "3", equal to the tapped tab's child index plus one; "3" routes searches and
     * lists to the JD endpoints.
     */
    private var platform: String
    /**
     * "1" shows the future list and "2" the history list; together with platform it forms the
     * loadedMap key.
     */
    private var listType: String
    /**
     * Text of the header's EditText, kept here so that rebinding the header (which calls setText)
     * does not lose what was typed.
     */
    private var copyString = ""
    private var brandString = ""
    /**
     * Called with (adapter position or server index, link, publish time) when a row or a search
     * result should be opened.
     */
    private var itemSkipListener: (position: Int, link: String, time: String) -> Unit
    private var changePlatFromListener: (String) -> Unit
    /**
     * Brand picker, built on first use and then reused, so its select callback always reads the
     * current platform.
     */
    private var pvNoLinkOptions: OptionsPickerView<String>? = null
    /**
     * Brand titles per platform; index 0 is the "all" entry and matches the empty id at index 0 of
     * typeIds.
     */
    private var typeTitle = hashMapOf("1" to arrayListOf("全部") ,"2" to arrayListOf("全部"),"3" to arrayListOf("全部"))
    /**
     * Brand ids aligned index by index with typeTitle, so one picker row index selects both a
     * title and an id.
     */
    private var typeIds = hashMapOf("1" to arrayListOf("") ,"2" to arrayListOf(""),"3" to arrayListOf(""))
    /**
     * Selected picker row per platform, used as an index into typeTitle and typeIds; 0 means no
     * brand filter.
     */
    private var selectRow = hashMapOf("1" to 0, "2" to 0, "3" to 0)

    /**
     * Each loader starts at construction, so its callbacks can arrive after the owner has set the
     * listeners and after the user has switched tabs.
     */
    init {
        this.context = context
        mList = arrayListOf()
        platform = "1"
        listType = "1"
        bannerData = JsonObject()
        itemSkipListener = { position, link, time -> }
        changePlatFromListener = {}
        getBanner()
        getHistory()
        getFuture()
        getBrandList()
    }

    /**
     * Appends the brand lists from two requests after the "all" entries. Platforms "1" and "2" get
     * identical entries, and "3" gets the list filtered by the JD platform class.
     */
    private fun getBrandList() {
        HttpHelps
                .get()
                .getJsonObject("/calendar/bp_list/radar")
                .success {
                    // Titles and ids are appended in the same loop, so their indices stay aligned.
                    val data = it["data"].asJsonArray
                    for (item in data) {
                        typeTitle["1"]!!.add(item.asJsonObject["name"].asString)
                        typeTitle["2"]!!.add(item.asJsonObject["name"].asString)
                        typeIds["1"]!!.add(item.asJsonObject["radar_id"].asString)
                        typeIds["2"]!!.add(item.asJsonObject["radar_id"].asString)
                    }
                }

        HttpHelps
                .get()
                .getJsonObject("/calendar/bp_list/radar", hashMapOf(
                        "platform_class" to "京东"
                ))
                .success {
                    val data = it["data"].asJsonArray
                    for (item in data) {
                        typeTitle["3"]!!.add(item.asJsonObject["name"].asString)
                        typeIds["3"]!!.add(item.asJsonObject["radar_id"].asString)
                    }
                }

    }

    /**
     * Parses each customize entry's "value" string as a JSON object and keeps the one whose type
     * key equals type; when several match, the last one wins.
     */
    private fun getBanner(){
        HttpHelps
                .get()
                .getJsonObject("/user/customize", hashMapOf("key" to "tools_banner"))
                .success {
                    val tmpList = it["data"].asJsonArray
                    for(item in tmpList) {
                        val obj = Gson().fromJson(item.asJsonObject["value"].asString, JsonObject::class.java)
                        if(obj["type"].asJsonObject["key"].asString == type){
                            bannerData = obj
                            // Rebinds only the header, the one place the banner is drawn.
                            notifyItemChanged(0)
                        }
                    }
                }
    }

    /**
     * Cached history is read synchronously so tab switches can show rows before the network
     * answers. loadedMap is set only on a network success, so until then an empty list shows the
     * header alone and not the no-data row.
     */
    private fun getHistory(){
        historyMap["1"] = Gson().fromJson(PreferencesUtilCache.getString("taobao_history", "[]"), JsonArray::class.java)
        // Shares the same JsonArray object with "1" until the network response replaces both.
        historyMap["2"] = historyMap["1"]!!
        historyMap["3"] = Gson().fromJson(PreferencesUtilCache.getString("jd_history", "[]"), JsonArray::class.java)
        // As in getFuture, mList is only replaced when the history list of the matching platform
        // is on screen.
        Api.getTaobaoHistory().success {
            historyMap["1"] = it["data"].asJsonArray
            historyMap["2"] = it["data"].asJsonArray
            loadedMap["21"] = true
            loadedMap["22"] = true
            if(listType == "2" && platform != "3") {
                mList.clear()
                mList.addAll(historyMap[platform]!!)
                notifyDataSetChanged()
            }
        }
        Api.getJDHistory().success {
            historyMap["3"] = it["data"].asJsonArray
            loadedMap["23"] = true
            if(listType == "2" && platform == "3") {
                mList.clear()
                mList.addAll(historyMap[platform]!!)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Fills listMap from the cache and then from the network. The cache is not copied into mList
     * here, so the first screen stays empty until the matching response arrives or the user
     * switches tab or list.
     */
    private fun getFuture(){
        listMap["1"] = Gson().fromJson(PreferencesUtilCache.getString("taobao_near_sale", "[]"), JsonArray::class.java)
        listMap["2"] = listMap["1"]!!
        listMap["3"] = Gson().fromJson(PreferencesUtilCache.getString("jd_near_sale", "[]"), JsonArray::class.java)
        Api.getBpList().success {
            // The same response object goes under both "1" and "2", so Taobao and Tmall show the
            // same future list until a brand is picked.
            listMap["1"] = it
            listMap["2"] = it
            loadedMap["11"] = true
            loadedMap["12"] = true
            if(listType == "1" && platform != "3") {
                mList.clear()
                mList.addAll(listMap[platform]!!)
                notifyDataSetChanged()
            }
        }
        Api.getJDList().success {
            listMap["3"] = it
            loadedMap["13"] = true
            if(listType == "1" && platform == "3") {
                mList.clear()
                mList.addAll(listMap[platform]!!)
                notifyDataSetChanged()
            }
        }
    }

    inner class ViewHold(itemView: View) : RecyclerView.ViewHolder(itemView){
        /**
         * Holder for one list row; the channel views are used only by future rows and hidden for
         * history rows.
         */
        val nameView : TextView = itemView.findViewById(R.id.input_item_name)
        val channelView : View = itemView.findViewById(R.id.input_item_channel)
        val channelImgView : ImageView = itemView.findViewById(R.id.input_item_channel_img)
        val channelNameView : TextView = itemView.findViewById(R.id.input_item_channel_name)
        val desView : TextView = itemView.findViewById(R.id.input_item_desc)
        val imageView : ImageView = itemView.findViewById(R.id.input_item_img)
        val skipView : View = itemView.findViewById(R.id.input_item_skip)
    }

    /**
     * Holds the header views and installs all header click handling once per created holder.
     */
    inner class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val editText: EditText = itemView.findViewById(R.id.input_header_edit_text)
        val typeContainer : ViewGroup = itemView.findViewById(R.id.skip_type_container)
        val searchButton : TextView = itemView.findViewById(R.id.input_header_search)
        val searchImg : ImageView = itemView.findViewById(R.id.input_header_search_img)
        val bannerImg : ImageView = itemView.findViewById(R.id.banner_img)
        val futureButton : TextView = itemView.findViewById(R.id.type_future)
        val historyButton : TextView = itemView.findViewById(R.id.type_history)
        val brandBtn : TextView = itemView.findViewById(R.id.input_header_brand)
        val brandIcon : View = itemView.findViewById(R.id.input_header_brand_icon)

        init {
            // 监听输入变化
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int,before: Int, count: Int) {
                    // 在文本变化时的操作
                    copyString = s.toString()
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })

            // Child i of typeContainer is platform (i + 1); tapping the active tab does nothing.
            for(i in 0..2){
                typeContainer.getChildAt(i).clickWithTrigger {
                    if ((i + 1).toString() != platform) {
                        platform = (i + 1).toString()
                        mList.clear()
                        // The new platform keeps the current listType, so the list type stays the
                        // same and only the platform's data is swapped in.
                        if(listType == "1") {
                            mList.addAll(listMap[platform]!!)
                        } else {
                            mList.addAll(historyMap[platform]!!)
                        }
                        // The owner hears about the change before the rebind.
                        changePlatFromListener(platform)
                        notifyDataSetChanged()
                    }
                }
            }

            searchButton.clickWithTrigger {
                // Taobao and Tmall input is resolved by the server; the brand id is sent only for
                // the future list and taken from typeIds["1"] at the current platform's selected
                // row.
                if(editText.text.isNotEmpty() && platform != "3"){
                    val input = editText.text.toString()
                    ToolUtil.showLoading(context as BaseActivity)
                    Api.getLinkByString(input, platform, listType, if (listType == "1") typeIds["1"]!![selectRow[platform]!!] else "" ).success {
                        ToolUtil.closeLoading()
                        // The server reply supplies the index, link and public_time passed on to
                        // the owner.
                        itemSkipListener(it["index"].asInt, it["link"].asString, it["public_time"].asString)
                    }
                } else if (editText.text.isNotEmpty()){
                    val input = editText.text.toString()
                    // JD input is parsed locally for the sku id and opened in JingdongSkuCode.
                    val last = input.indexOf("?id")
                    if (last > 0) {
                        // The offset 4 skips "?id" plus the following character, so input of the
                        // form "...?id=123&date=..." yields "123", and "...?id=123" without a date
                        // runs to the end. The check above requires "?id" after the first character.
                        val date = input.indexOf("&date", last)
                        var skuId = input.substring(last + 4, if (date >= 0) date else input.length)
                        context.startActivity(Intent(context, JingdongSkuCode::class.java).putExtra("skuCode", skuId))
                        // Clears the stored text so that the delayed header rebind below empties
                        // the field.
                        copyString = ""
                        // After 100 ms the header is rebound, and setText(copyString) then puts
                        // the emptied text in the field.
                        val handler = Handler()
                        handler.postDelayed(Runnable {
                            notifyItemChanged(0)
                        },100)
                    } else {
                        // Text without "?id" after its first character is rejected with a toast.
                        ToolUtil.showToast("请输入合法链接!")
                    }
                } else {
                    ToolUtil.showToast("请输入内容!")
                }
            }

            futureButton.clickWithTrigger {
                // Switching back to the future list keeps the platform and shows its cached or
                // loaded listMap array.
                if(listType != "1") {
                    listType = "1"
                    mList.clear()
                    mList.addAll(listMap[platform]!!)
                    notifyDataSetChanged()
                }
            }

            historyButton.clickWithTrigger {
                if(listType != "2") {
                    // The history list opens only when the stored user_level is above 0; otherwise
                    // a popup offers to open BuyActivity.
                    if(PreferencesUtil.getFloat("user_level") > 0){
                        listType = "2"
                        mList.clear()
                        mList.addAll(historyMap[platform]!!)
                        notifyDataSetChanged()
                    } else {
                        ToolUtil.showPopView(context as BaseActivity, R.mipmap.rader_icon_tips3_nor, "开通TAN会员，开启更多专属特权！", "去开通", {
                            context.startActivity(Intent(context, BuyActivity::class.java))
                        })
                    }
                }
            }
            brandBtn.clickWithTrigger {
                showBrandDialog()
            }
        }
    }

    /**
     * Holder for the single no-data row, used when mList is empty after its data has loaded.
     */
    inner class NoDataHold(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView){ }

    /**
     * viewType 0 is the header, 1 a data row and anything else the no-data row, matching
     * getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val holder : androidx.recyclerview.widget.RecyclerView.ViewHolder =
            when (viewType) {
                0 -> {
                    val relatedView: View = LayoutInflater.from(context).inflate(R.layout.taobao_input_header_layout, parent, false)
                    HeaderHolder(relatedView)
                }
                1 -> {
                    val relatedView: View = LayoutInflater.from(context).inflate(R.layout.taobao_input_item_layout, parent, false)
                    ViewHold(relatedView)
                }
                else -> {
                    val relatedView: View = LayoutInflater.from(context).inflate(R.layout.home_item_nodata_layout, parent, false)
                    NoDataHold(relatedView)
                }
            }
        return holder
    }

    override fun getItemCount(): Int {
        // Non-empty: header plus rows. Empty: 2 (header + no-data row) once loadedMap[listType +
        // platform] is true, else 1. For example, on the JD history list before its response
        // arrives the key is "23", which is false, so the count is 1.
        return if(mList.size > 0) 1 + mList.size else if (loadedMap[listType + platform]!!) 2 else 1
    }

    override fun getItemViewType(position: Int): Int {
        // Row types depend only on whether mList is empty, so the no-data type appears only at
        // position 1.
        return if (position == 0) 0
        else if (mList.size > 0) 1
        else 2
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        viewHolder.itemView.tag = position
        if (viewHolder.itemViewType == 0){
            val hold = viewHolder as HeaderHolder
            // The active tab gets white text and its platform's coloured background; the other
            // tabs get black text and a bordered background.
            for(i in 0..2) {
                val obj = viewHolder.itemView.findViewById<ViewGroup>(R.id.skip_type_container).getChildAt(i) as TextView
                if((i + 1).toString() != platform){
                    obj.setTextColor(context.getColor(R.color.BlackColor))
                    obj.background = context.getDrawable(R.drawable.border_18_radio_border)
                } else {
                    obj.setTextColor(context.getColor(R.color.RealWhiteColor))
                    when (i) {
                        0 -> {
                            obj.background = context.getDrawable(R.drawable.shape_taobao_22dp)
                        }
                        1 -> {
                            obj.background = context.getDrawable(R.drawable.shape_tmall_22dp)
                        }
                        2 -> {
                            obj.background = context.getDrawable(R.drawable.shape_jingdong_22dp)
                        }
                    }
                }
            }
            when(platform) {
                "1" -> {
                    hold.editText.hint = "输入商品淘口令"
                    hold.searchButton.setBackgroundResource(R.drawable.shape_taobao_22dp)
                    hold.searchImg.setImageResource(R.mipmap.button_icon_taobao)
                }
                "2" -> {
                    hold.editText.hint = "输入商品喵口令"
                    hold.searchButton.setBackgroundResource(R.drawable.shape_tmall_22dp)
                    hold.searchImg.setImageResource(R.mipmap.button_icon_tmall)
                }
                "3" -> {
                    hold.editText.hint = "输入京东商品链接"
                    hold.searchButton.setBackgroundResource(R.drawable.shape_jingdong_22dp)
                    hold.searchImg.setImageResource(R.mipmap.button_icon_jingdong)
                }
            }
            // Restores the typed text after any rebind, for example after notifyDataSetChanged on
            // a tab switch.
            hold.editText.setText(copyString)

            // Shows the selected brand title; the brand picker is offered only on the future list.
            hold.brandBtn.text = typeTitle[platform]!![selectRow[platform]!!]
            if (listType == "1") {
                hold.brandBtn.visibility = View.VISIBLE
                hold.brandIcon.visibility = View.VISIBLE
            } else {
                hold.brandBtn.visibility = View.GONE
                hold.brandIcon.visibility = View.GONE
            }

            // The active list type's button is bold, black and 16sp; the other is regular, grey
            // and 14sp.
            val futureButton = hold.futureButton
            val historyButton = hold.historyButton
            if(listType == "1") {
                futureButton.setTextColor(context.getColor(R.color.BlackColor))
                futureButton.typeface = Typeface.DEFAULT_BOLD
                futureButton.textSize = 16f
                historyButton.setTextColor(context.getColor(R.color.GraryTooHeavyColor))
                historyButton.textSize = 14f
                historyButton.typeface = Typeface.DEFAULT
            } else {
                futureButton.setTextColor(context.getColor(R.color.GraryTooHeavyColor))
                futureButton.textSize = 14f
                futureButton.typeface = Typeface.DEFAULT
                historyButton.setTextColor(context.getColor(R.color.BlackColor))
                historyButton.textSize = 16f
                historyButton.typeface = Typeface.DEFAULT_BOLD
            }

            // The click handler is set on every header bind and reads bannerData when clicked.
            if(bannerData.has("img_url")) {
                Glide.with(context).load(bannerData["img_url"].asString).into(hold.bannerImg)
                hold.bannerImg.visibility = View.VISIBLE
                hold.bannerImg.clickWithTrigger {
                    ToolUtil.bannerSkip(context, bannerData)
                }
            }
        } else if (viewHolder.itemViewType == 1) {
            val hold = viewHolder as ViewHold
            // Position 0 is the header, so row data is offset by one.
            val item = mList[position - 1].asJsonObject
            // Future rows read product_*, radar_* and link_urls; history rows read name, item_id
            // and img_url.
            if(listType == "1"){
                hold.nameView.text = item["product_name"].asString
                viewHolder.itemView.clickWithTrigger {
                    val linkList = item["link_urls"].asJsonArray
                    // A row click passes only the last entry of link_urls, while an image click
                    // passes all of them.
                    val linkString = linkList.last().asString
                    itemSkipListener(position, linkString, item["public_time"].asString)
                }
                Glide.with(context).load(item["radar_img_url"].asString).into(hold.channelImgView)
                hold.channelView.visibility = View.VISIBLE
                hold.channelNameView.text = item["radar_name"].asString
                hold.desView.visibility = View.VISIBLE
                // A missing or negative price shows only the formatted publish time; otherwise the
                // price (truncated to an Int) comes before it.
                if (!item.has("price") || item["price"].asDouble < 0){
                    hold.desView.text = getTimeString(item["public_time"].asString)
                } else {
                    hold.desView.text = ToolUtil.doPriceString(item["price"].asDouble.toInt(), item["currency_unit"].asString) + " " + getTimeString(item["public_time"].asString)
                }
                Glide.with(context).load(item["product_img_url"].asString).into(hold.imageView)
                hold.imageView.clickWithTrigger {
                    val list = arrayListOf<String>()
                    val linkList = item["link_urls"].asJsonArray
                    for(link in linkList){
                        list.add(link.asString)
                    }
                    SkipUtil.skip("3", list , context)
                }
            } else {
                hold.channelView.visibility = View.GONE
                hold.nameView.text = item["name"].asString
                viewHolder.itemView.clickWithTrigger {
                    if (platform != "3") {
                        val linkString = "taobao://item.taobao.com/item.htm?id=" + item["item_id"].asString
                        itemSkipListener(position, linkString, "")
                    } else {
                        itemSkipListener(0, item["item_id"].asString, "")
                    }
                }

                if (platform == "3") {
                    hold.imageView.clickWithTrigger {
                        SkipUtil.skip("3", listOf(
                            SkipUtil.getJingdongLink(item["item_id"].asString)), context)
                    }
                } else {
                    hold.imageView.clickWithTrigger {
                        val linkString = "taobao://item.taobao.com/item.htm?id=" + item["item_id"].asString
                        SkipUtil.skip("3", listOf(linkString), context)
                    }
                }
                // An empty price string hides the description line; otherwise the price is shown
                // without a time.
                if(item["price"].asString.isNotEmpty()){
                    hold.desView.visibility = View.VISIBLE
                    hold.desView.text = ToolUtil.doPriceString(item["price"].asDouble.toInt(), item["currency_unit"].asString)
                } else {
                    hold.desView.visibility = View.GONE
                }

                hold.channelView.visibility = View.GONE
                Glide.with(context).load(item["img_url"].asString).into(hold.imageView)
            }
        }
    }

    /**
     * Expects at least "yyyy-MM-dd HH:mm" and reads fixed offsets: year 0-4, month 5-7, day 8-10
     * and clock 11-16. Today gives "今天 HH:mm", the current year drops the year, and other years
     * keep it. Strings shorter than 16 characters are returned unchanged.
     */
    private fun getTimeString(timeIn: String): String {
        var time = timeIn
        if (time.length >= 16) {
            val year = time.substring(0, 4)
            val month = time.substring(5, 7)
            val day = time.substring(8, 10)
            val now = Calendar.getInstance()
            // Calendar months start at 0, hence the + 1 when comparing.
            time = if(year.toInt() == now.get(Calendar.YEAR)
                && month.toInt() == now.get(Calendar.MONTH) + 1
                && day.toInt() == now.get(Calendar.DAY_OF_MONTH)
            ) {
                "今天 ${time.substring(11, 16)}"
            } else if (year.toInt() == now.get(Calendar.YEAR)) {
                "${month.toInt()}月${day.toInt()}日 ${time.substring(11, 16)}"
            } else {
                "${year.toInt()}年${month.toInt()}月${day.toInt()}日 ${time.substring(11, 16)}"
            }
        }
        return time
    }

    /**
     * Unlike the tab click, it switches even when type equals the current platform, and it always
     * calls changePlatFromListener.
     */
    fun setPlatType(type: String) {
        platform = type
        mList.clear()
        if(listType == "1") {
            mList.addAll(listMap[platform]!!)
        } else {
            mList.addAll(historyMap[platform]!!)
        }
        changePlatFromListener(type)
        notifyDataSetChanged()
    }

    /**
     * An empty or unchanged type only rebinds the header. A different type switches platform, and
     * that full rebind also shows the new text.
     */
    fun setCopyString(s: String, type: String = ""){
        copyString = s
        if (type != "" && type != platform) {
            setPlatType(type)
        } else {
            notifyItemChanged(0)
        }
    }

    fun setItemSkipListener(cb: (position: Int, link: String, time: String) -> Unit) {
        itemSkipListener = cb
    }

    fun setPlatFormTypeListener(cb: (String) -> Unit){
        changePlatFromListener = cb
    }

    /**
     * The picker's middle column holds the current platform's brand titles; the first and third
     * columns are empty. The selected index is kept per platform.
     */
    fun showBrandDialog() {
        if (pvNoLinkOptions == null) {
            pvNoLinkOptions = OptionsPickerBuilder(context, OnOptionsSelectListener { options1, option2, options3, v ->
                if (selectRow[platform] != option2) {
                    selectRow[platform] = option2
                    // Captured so a late response is stored under the platform it was picked on,
                    // even if the user has switched since.
                    val selectPlatform = platform
                    if (platform != "3") {
                        // The result is stored only under the key of the platform it was chosen
                        // on, so afterwards "1" and "2" no longer share a list. Like getFuture, it
                        // replaces mList only while that platform's future list is on screen.
                        Api.getBpList(typeIds["1"]!![option2]).success {
                            listMap[selectPlatform] = it
                            if(listType == "1" && platform == selectPlatform) {
                                mList.clear()
                                mList.addAll(listMap[platform]!!)
                                notifyDataSetChanged()
                            }
                        }
                    } else {
                        // JD uses its own id list, so option2 indexes typeIds["3"].
                        Api.getJDList(typeIds["3"]!![option2]).success {
                            listMap["3"] = it
                            if(listType == "1" && platform == "3") {
                                mList.clear()
                                mList.addAll(listMap[platform]!!)
                                notifyDataSetChanged()
                            }
                        }
                    }

                }
            })
                .setLayoutRes(R.layout.pickerview_taobao_brand_options) {
                    val tv_finish = it.findViewById<TextView>(R.id.tv_finish)
                    val iv_cancel = it.findViewById<TextView>(R.id.iv_cancel)

                    tv_finish.clickWithTrigger {
                        // returnData invokes the select listener above with the current wheel
                        // positions before the picker closes.
                        pvNoLinkOptions?.returnData()
                        pvNoLinkOptions?.dismiss()
                    }

                    iv_cancel.clickWithTrigger {
                        pvNoLinkOptions?.dismiss()
                    }
                }
                .build<String>()
        }
        // brand titles depend on the current platform
        pvNoLinkOptions?.setNPicker(listOf<String>(),typeTitle[platform]!!,listOf<String>())
        // Scrolls the wheel to this platform's stored selection.
        pvNoLinkOptions?.setSelectOptions(0,selectRow[platform]!!,0)
        pvNoLinkOptions?.show()
    }
}
