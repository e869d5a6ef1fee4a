/*
 * Drives a RecyclerView for a link-input screen with three platforms, keyed "1", "2" and "3", and
 * two list modes: items (listType "1") and history (listType "2"). Position 0 is always a header
 * holding the input field, platform tabs, mode buttons, brand picker and banner. The rows below
 * come from mList, which is cleared and refilled from listMap or historyMap whenever the platform,
 * the mode or a matching network response changes. Construction starts four loads that first show
 * cached lists from PreferencesUtilCache and then replace them with server data, setting loadedMap
 * flags so an empty list can show a no-data row. User actions reach the host only through
 * itemSkipListener and changePlatFromListener, which the host sets after construction.
 */
package com.example.tanhuos.ui.taobao

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.addTextChangedListener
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

class TaoBaoSkipInputAdpter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Created lazily by showBrandDialog and reused afterwards, so its select listener reads
     * platform when a choice is made, not when the picker was built.
     */
    var pvNoLinkOptions: OptionsPickerView<String>? = null

    /**
     * Item lists per platform key. Keys "1" and "2" point at the same JsonArray after getFuture,
     * because one is assigned to the other without a copy.
     */
    var listMap = hashMapOf("1" to JsonArray(), "2" to JsonArray(), "3" to JsonArray())
    /**
     * History lists per platform, filled by getHistory; keys "1" and "2" share one array in the
     * same way.
     */
    var historyMap = hashMapOf("1" to JsonArray(), "2" to JsonArray(), "3" to JsonArray())
    /**
     * Keyed by listType followed by platform, e.g. listType "2" with platform "3" reads "23". A
     * flag turns true only when the first server load for that pair succeeds, so getItemCount adds
     * a no-data row only after data arrived empty, not while loading. Brand filter reloads never
     * change these flags.
     */
    private var loadedMap = hashMapOf("11" to false, "12" to false, "13" to false, "21" to false, "22" to false, "23" to false)
    /**
     * Rows shown below the header; adapter position p shows mList[p - 1]. Every path that changes
     * platform or listType clears and refills it before notifying.
     */
    val mList = ArrayList<JsonElement>()
    private var bannerData = JsonObject()
    private val type = "bp"
    var platform = "1"
    var listType = "1"
    /**
     * Text of the header input. The header's text watcher writes each edit here and binding writes
     * it back into the field, so the text survives rebinding of the header.
     */
    var copyString = ""
    private var brandString = ""
    /**
     * Receives a position, a link or code, and a time string. The default does nothing, so clicks
     * before setItemSkipListener are dropped.
     */
    private var itemSkipListener: (Int, String, String) -> Unit = { _, _, _ -> }
    private var changePlatFromListener: (String) -> Unit = {}
    /**
     * Brand names per platform, parallel by index to typeIds. Entry 0 pairs with an empty id and
     * stays first because getBrandList only appends.
     */
    var typeTitle = hashMapOf("1" to arrayListOf("全部"), "2" to arrayListOf("全部"), "3" to arrayListOf("全部"))
    var typeIds = hashMapOf("1" to arrayListOf(""), "2" to arrayListOf(""), "3" to arrayListOf(""))
    /**
     * Index into typeTitle and typeIds for each platform. The header shows
     * typeTitle[platform][selectRow[platform]], and the picker writes its middle column's index
     * here.
     */
    var selectRow: HashMap<String, Int> = hashMapOf("1" to 0, "2" to 0, "3" to 0)
    /**
     * Runs after all the property initializers above, so the maps exist when the loaders write
     * into them; moving this block above them would leave them null.
     */
    init {
        getBanner()
        getHistory()
        getFuture()
        getBrandList()
    }
    /**
     * Sends two requests to the same endpoint: the first fills the shared brand lists of platforms
     * "1" and "2", the second, filtered by platform_class, fills platform "3". Names and radar_id
     * values are appended in the same order, keeping typeTitle and typeIds aligned by index. Until
     * a response arrives, the picker offers only entry 0.
     */
    private fun getBrandList() {
        HttpHelps.get().getJsonObject("/calendar/bp_list/radar").success {
            val array = it["data"].asJsonArray
            array.forEach {element ->
                typeTitle["1"]!!.add(element.asJsonObject["name"].asString)
                typeTitle["2"]!!.add(element.asJsonObject["name"].asString)
                typeIds["1"]!!.add(element.asJsonObject["radar_id"].asString)
                typeIds["2"]!!.add(element.asJsonObject["radar_id"].asString)
            }
        }
        HttpHelps.get().getJsonObject("/calendar/bp_list/radar", hashMapOf("platform_class" to "京东")).success {
            val array = it["data"].asJsonArray
            array.forEach {element ->
                typeTitle["3"]!!.add(element.asJsonObject["name"].asString)
                typeIds["3"]!!.add(element.asJsonObject["radar_id"].asString)
            }
        }
    }
    /**
     * Each data item's value is itself a JSON string and is parsed again; it is kept when its
     * type.key equals "time", and with several matches the last one wins. Only position 0 is
     * rebound because the banner lives in the header.
     */
    private fun getBanner() {
        HttpHelps.get().getJsonObject("/user/customize", hashMapOf("key" to "tools_banner")).success {
            val array = it["data"].asJsonArray
            array.forEach {item ->
                val json = Gson().fromJson(item.asJsonObject["value"].asString, JsonObject::class.java)
                if (json["type"].asJsonObject["key"].asString == "time") {
                    bannerData = json
                    notifyItemChanged(0)
                }
            }
        }
    }
    /**
     * Seeds history from the preference cache, falling back to "[]" so parsing yields an empty
     * array, then replaces it with the server lists. Each response sets its loaded flags but
     * refreshes rows only when history mode on a matching platform is on screen; otherwise the map
     * changes silently and is read on the next switch.
     */
    private fun getHistory() {
        historyMap["1"] = Gson().fromJson(PreferencesUtilCache.getString("taobao_history", "[]"), JsonArray::class.java)
        historyMap["2"] = historyMap["1"]!!
        historyMap["3"] = Gson().fromJson(PreferencesUtilCache.getString("jd_history", "[]"), JsonArray::class.java)
        Api.getTaobaoHistory().success {
            historyMap["1"] = it["data"].asJsonArray
            historyMap["2"] = it["data"].asJsonArray
            loadedMap["21"] = true
            loadedMap["22"] = true
            // As in getFuture, an open history tab of the matching platform shows the new list.
            if (listType == "2" && platform != "3") {
                mList.clear()
                mList.addAll(historyMap[platform]!!)
                notifyDataSetChanged()
            }
        }

        Api.getJDHistory().success {
            historyMap["3"] = it["data"].asJsonArray
            loadedMap["23"] = true
            if (listType == "2" && platform == "3") {
                mList.clear()
                mList.addAll(historyMap[platform]!!)
                notifyDataSetChanged()
            }
        }
    }
    /**
     * Same cache-then-server sequence as getHistory, for the item lists. The server array is
     * stored by reference, so listMap["1"] and listMap["2"] share one array again until a brand
     * filter on one of them replaces it.
     */
    private fun getFuture() {
        listMap["1"] = Gson().fromJson(PreferencesUtilCache.getString("taobao_near_sale", "[]"), JsonArray::class.java)
        listMap["2"] = listMap["1"]!!

        listMap["3"] = Gson().fromJson(PreferencesUtilCache.getString("jd_near_sale", "[]"), JsonArray::class.java)
        Api.getBpList().success {
            listMap["1"] = it
            listMap["2"] = it
            loadedMap["11"] = true
            loadedMap["12"] = true
            if (listType == "1" && platform != "3") {
                mList.clear()
                mList.addAll(listMap[platform]!!)
                notifyDataSetChanged()
            }
        }
        Api.getJDList().success {
            listMap["3"] = it
            loadedMap["13"] = true
            if (listType == "1" && platform == "3") {
                mList.clear()
                mList.addAll(listMap[platform]!!)
                notifyDataSetChanged()
            }
        }
    }
    /**
     * View types come from getItemViewType: 0 header, 1 item row, anything else the no-data row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                HeaderHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.taobao_input_header_layout, parent, false)
                )
            }
            1 -> {
                ViewHold(
                    LayoutInflater.from(context)
                        .inflate(R.layout.taobao_input_item_layout, parent, false)
                )
            }
            else -> {
                NoDataHold(LayoutInflater.from(context).inflate(R.layout.home_item_nodata_layout, parent, false))
            }
        }
    }

    /**
     * The header always counts as one. Example: 5 entries in mList give 6; an empty mList gives 2
     * once the current pair's loadedMap flag is true and 1 before, so no no-data row appears while
     * loading. The !! relies on listType + platform always being one of the six keys.
     */
    override fun getItemCount(): Int {
        var itemCount = 1
        if (mList.size > 0) {
            itemCount += mList.size
        } else if (loadedMap[listType + platform]!!) {
            itemCount += 1
        }
        return itemCount
    }

    /**
     * Positions after 0 are item rows when mList has entries; otherwise the only extra position
     * getItemCount allows is the no-data row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            if (mList.size > 0) {
                1
            } else {
                2
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        viewHolder.itemView.tag = position
        if (viewHolder.itemViewType == 0) {
            val holder = viewHolder as HeaderHolder
            // Child i of skip_type_container is the tab of platform i + 1; the selected tab gets
            // white text and its platform's background, the others black text on a bordered
            // background.
            for (i in 0..2 ) {
                val view = viewHolder.itemView.findViewById<ViewGroup>(R.id.skip_type_container).getChildAt(i) as TextView
                if ((i + 1).toString() == platform) {
                    view.setTextColor(context.getColor(R.color.RealWhiteColor))
                    if (i == 0) {
                        view.setBackground(context.getDrawable(R.drawable.shape_taobao_22dp))
                    } else if (i == 1) {
                        view.setBackground(context.getDrawable(R.drawable.shape_tmall_22dp))
                    } else if (i == 2) {
                        view.setBackground(context.getDrawable(R.drawable.shape_jingdong_22dp))
                    }
                } else {
                    view.setTextColor(context.getColor(R.color.BlackColor))
                    view.setBackground(context.getDrawable(R.drawable.border_18_radio_border))
                }
            }
            when (platform) {
                "1" -> {
                    holder.editText.setHint("输入商品淘口令")
                    holder.searchButton.setBackgroundResource(R.drawable.shape_taobao_22dp)
                    holder.searchImg.setImageResource(R.mipmap.button_icon_taobao)
                }
                "2" -> {
                    holder.editText.setHint("输入商品喵口令")
                    holder.searchButton.setBackgroundResource(R.drawable.shape_tmall_22dp)
                    holder.searchImg.setImageResource(R.mipmap.button_icon_tmall)
                }
                "3" -> {
                    holder.editText.setHint("输入京东商品链接")
                    holder.searchButton.setBackgroundResource(R.drawable.shape_jingdong_22dp)
                    holder.searchImg.setImageResource(R.mipmap.button_icon_jingdong)
                }
            }
            // Setting the text fires the text watcher from HeaderHolder, which writes the same
            // value back into copyString.
            holder.editText.setText(copyString)
            // selectRow values come only from picker choices over this same list, and the list
            // only grows, so the index stays within typeTitle[platform].
            holder.brandBtn.setText(typeTitle[platform]!!.get(selectRow[platform]!!))
            // The brand filter applies only to the item list, so it is hidden in history mode.
            if (listType == "1"){
                holder.brandBtn.visibility = View.VISIBLE
                holder.brandIcon.visibility = View.VISIBLE
            } else {
                holder.brandBtn.visibility = View.GONE
                holder.brandIcon.visibility = View.GONE
            }
            val futureButton = holder.futureButton
            val historyButton = holder.historyButton
            // The active mode button is bold 16sp black, the other plain 14sp grey.
            if (listType == "1") {
                futureButton.setTextColor(context.getColor(R.color.BlackColor))
                futureButton.setTypeface(Typeface.DEFAULT_BOLD)
                futureButton.textSize = 16f
                historyButton.setTextColor(context.getColor(R.color.GraryTooHeavyColor))
                historyButton.textSize = 14f
                historyButton.setTypeface(Typeface.DEFAULT)
            } else {
                futureButton.setTextColor(context.getColor(R.color.GraryTooHeavyColor))
                futureButton.textSize = 14f
                futureButton.setTypeface(Typeface.DEFAULT)
                historyButton.setTextColor(context.getColor(R.color.BlackColor))
                historyButton.textSize = 16f
                historyButton.setTypeface(Typeface.DEFAULT_BOLD)
            }
            // The banner is shown only after getBanner stored data that has img_url; until then
            // the view keeps its layout visibility.
            if (bannerData.has("img_url")) {
                Glide.with(context)
                    .load(bannerData["img_url"].asString)
                    .into(holder.bannerImg)
                holder.bannerImg.visibility = View.VISIBLE
                holder.bannerImg.clickWithTrigger {
                    ToolUtil.bannerSkip(context, bannerData)
                }
            }
        } else if (viewHolder.itemViewType == 1) {
            val hold = viewHolder as ViewHold
            // Offset by one because position 0 is the header.
            val json = mList[position - 1].asJsonObject
            if (listType == "1") {
                hold.nameView.setText(json["product_name"].asString)
                // A row click reports the last entry of link_urls plus public_time; the image
                // click below instead passes every link to SkipUtil.skip.
                viewHolder.itemView.clickWithTrigger {
                    val urls = json["link_urls"].asJsonArray
                    val url = urls.last().asString
                    val time = json["public_time"].asString
                    itemSkipListener(position, url, time)
                }
                Glide.with(context)
                    .load(json["radar_img_url"].asString)
                    .into(hold.channelImgView)
                hold.channelView.visibility = View.VISIBLE
                hold.channelNameView.setText(json["radar_name"].asString)
                hold.desView.visibility = View.VISIBLE
                // Price is shown only when present and not negative; toInt truncates, e.g. 12.9
                // becomes 12, before formatting with currency_unit.
                if (json.has("price") && json["price"].asDouble >= 0) {
                    hold.desView.setText("${ToolUtil.doPriceString(json["price"].asDouble.toInt(), json["currency_unit"].asString)} ${getTimeString(json["public_time"].asString)}")
                } else {
                    hold.desView.setText(getTimeString(json["public_time"].asString))
                }
                Glide.with(context)
                    .load(json["product_img_url"].asString)
                    .into(hold.imageView)
                hold.imageView.clickWithTrigger {
                    val list = arrayListOf<String>()
                    json["link_urls"].asJsonArray.forEach {
                        list.add(it.asString)
                    }
                    SkipUtil.skip("3", list, context)
                }
            } else {
                // History rows are identified by item_id and never show the channel.
                hold.channelView.visibility = View.GONE
                hold.nameView.setText(json["name"].asString)
                viewHolder.itemView.clickWithTrigger {
                    // For platforms "1" and "2" the listener gets the row position and an item URL
                    // built from item_id; for platform "3" it gets position 0 and the bare id.
                    if (platform != "3") {
                        itemSkipListener(position, "taobao://item.taobao.com/item.htm?id=" + json["item_id"].asString, "")
                    } else {
                        itemSkipListener(0, json["item_id"].asString, "")
                    }

                }
                // The image click builds the link from item_id: through SkipUtil's link helper for
                // platform "3", as an item URL for the others.
                if (platform == "3") {
                    hold.imageView.clickWithTrigger {
                        val id = json["item_id"].asString
                        SkipUtil.skip("3", listOf(SkipUtil.getJingdongLink(id)), context)
                    }
                } else {
                    hold.imageView.clickWithTrigger {
                        SkipUtil.skip("3", listOf("taobao://item.taobao.com/item.htm?id=" + json["item_id"].asString), context)
                    }
                }
                // An empty price string hides the line; a non-empty one is parsed with asDouble,
                // so it must hold a number.
                if (json["price"].asString.isNotEmpty()) {
                    hold.desView.visibility = View.VISIBLE
                    hold.desView.setText(ToolUtil.doPriceString(json["price"].asDouble.toInt(), json["currency_unit"].asString))
                } else {
                    hold.desView.visibility = View.GONE
                }
                hold.channelView.visibility = View.GONE
                Glide.with(context)
                    .load(json["img_url"].asString)
                    .into(hold.imageView)
            }
        }
    }

    /**
     * Reads year at 0–3, month at 5–6, day at 8–9 and HH:mm at 11–15, as in a yyyy-MM-dd HH:mm
     * timestamp; strings shorter than 16 characters are returned unchanged. Same-day times become
     * a fixed prefix plus HH:mm, same-year times month and day without leading zeros (month "03"
     * prints as 3) plus HH:mm, older ones also the year.
     */
    private fun getTimeString(time: String): String {
        var dateString = time
        if (dateString.length >= 16) {
            val now = Calendar.getInstance()
            val year = dateString.substring(0, 4)
            val month = dateString.substring(5, 7)
            val day = dateString.substring(8, 10)
            // Calendar.MONTH counts from 0, hence the + 1 before comparing with the parsed month.
            if (year.toInt() == now.get(Calendar.YEAR) && month.toInt() == now.get(Calendar.MONTH) + 1 && day.toInt() == now.get(Calendar.DAY_OF_MONTH)) {
                dateString = "今天 ${dateString.substring(11, 16)}"
            } else if (year.toInt() == now.get(Calendar.YEAR)) {
                dateString = "${month.toInt()}月${day.toInt()}日 ${dateString.substring(11, 16)}"
            } else {
                dateString = "${year.toInt()}年${month.toInt()}月${day.toInt()}日 ${dateString.substring(11, 16)}"
            }
        }
        return dateString
    }

    /**
     * Refills mList from the map matching the current listType, tells the host about the new
     * platform, then does a full refresh that also rebinds the header tabs. Callers skip it when
     * the platform is unchanged.
     */
    internal fun setPlatType(type: String) {
        platform = type
        mList.clear()
        if (listType == "1") {
            mList.addAll(listMap[platform]!!)
        } else {
            mList.addAll(historyMap[platform]!!)
        }
        changePlatFromListener(type)
        notifyDataSetChanged()
    }

    /**
     * A non-empty type that differs from platform also switches platform, whose full refresh shows
     * the new text; otherwise only the header is rebound.
     */
    fun setCopyString(s: String, type: String = "") {
        copyString = s
        if (type != "" && type != platform) {
            setPlatType(type)
        } else {
            notifyItemChanged(0)
        }
    }

    fun setItemSkipListener(cb: (Int, String, String) -> Unit) {
        itemSkipListener = cb
    }

    fun setPlatFormTypeListener(cb: (String) -> Unit) {
        changePlatFromListener = cb
    }

    /**
     * The picker is built once; its titles are set from typeTitle of the current platform on
     * every show.
     */
    internal fun showBrandDialog() {
        if (pvNoLinkOptions == null) {
            pvNoLinkOptions = OptionsPickerBuilder(
                context, OnOptionsSelectListener { options1, options2, options3, v ->
                    if (selectRow[platform] != options2) {
                        selectRow[platform] = options2
                        if (platform != "3") {
                            // Platforms "1" and "2" share brand ids, so typeIds["1"] serves both.
                            // listMap of the chosen platform is replaced here, which breaks the
                            // sharing with the other Taobao platform. The rows change only while
                            // that list is still shown.
                            val selectPlatform = platform
                            Api.getBpList(typeIds["1"]!![selectRow[platform]!!]).success {
                                listMap[selectPlatform] = it
                                if (listType == "1" && platform == selectPlatform) {
                                    mList.clear()
                                    mList.addAll(listMap[platform]!!)
                                    notifyDataSetChanged()
                                }
                            }
                        } else {
                            // Platform "3" uses its own id list; the result replaces listMap["3"]
                            // and is shown only if item mode on platform "3" is still open.
                            Api.getJDList(typeIds["3"]!![selectRow[platform]!!]).success {
                                listMap["3"] = it
                                if (listType == "1" && platform == "3") {
                                    mList.clear()
                                    mList.addAll(listMap[platform]!!)
                                    notifyDataSetChanged()
                                }
                            }
                        }
                    }
                })
                .setLayoutRes(R.layout.pickerview_taobao_brand_options
                ) { v: View ->
                    val tvSubmit: TextView = v.findViewById(R.id.tv_finish)
                    val ivCancel: TextView = v.findViewById(R.id.iv_cancel)
                    // Finish hands the current wheel position to the select listener before
                    // dismissing; cancel dismisses without calling it.
                    tvSubmit.clickWithTrigger {
                        pvNoLinkOptions?.returnData()
                        pvNoLinkOptions?.dismiss()
                    }
                    ivCancel.clickWithTrigger {
                        pvNoLinkOptions?.dismiss()
                    }
                }.build()
        }
        // Titles go in the middle column with empty outer columns, matching the listener's use of
        // options2, and the wheel starts at the platform's saved row.
        pvNoLinkOptions?.setNPicker(emptyList(), typeTitle[platform]!!, emptyList())
        pvNoLinkOptions?.setSelectOptions(0, selectRow[platform]!!, 0)
        pvNoLinkOptions?.show()
    }

    /**
     * Listeners are attached once when the holder is created and read adapter state when clicked,
     * so they always act on the current platform and listType.
     */
    inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val editText: EditText = view.findViewById(R.id.input_header_edit_text)
        val typeContainer: ViewGroup = view.findViewById(R.id.skip_type_container)
        val searchButton: TextView = view.findViewById(R.id.input_header_search)
        val searchImg: ImageView = view.findViewById(R.id.input_header_search_img)
        val bannerImg: ImageView = view.findViewById(R.id.banner_img)
        val futureButton: TextView = view.findViewById(R.id.type_future)
        val historyButton: TextView = view.findViewById(R.id.type_history)
        val brandBtn: TextView = view.findViewById(R.id.input_header_brand)
        val brandIcon: View = view.findViewById(R.id.input_header_brand_icon)
        init {
            editText.addTextChangedListener(afterTextChanged = {
                copyString = it?.toString() ?: ""
            })
            for (i in 0..2) {
                // Tapping tab i selects platform i + 1; tapping the current tab does nothing.
                typeContainer.getChildAt(i).clickWithTrigger {
                    val newType = (i + 1).toString()
                    if (newType != platform) {
                        setPlatType(newType)
                    }
                }
            }
            searchButton.clickWithTrigger {
                // Search passes position 0 and the typed text to the host.
                itemSkipListener(0, copyString, "")
            }

            // Switching to item mode refills mList from listMap; the click is ignored when that
            // mode is already active.
            futureButton.clickWithTrigger {
                if (listType != "1") {
                    listType = "1"
                    mList.clear()
                    mList.addAll(listMap[platform]!!)
                    notifyDataSetChanged()
                }
            }

            historyButton.clickWithTrigger {
                if (listType != "2") {
                    // History mode opens only when user_level is above 0; otherwise a pop view
                    // offers BuyActivity. context must be a BaseActivity here or the cast throws.
                    if (PreferencesUtil.getFloat("user_level") > 0) {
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
     * Views of an item row; onBindViewHolder shows channelView only in item mode.
     */
    inner class ViewHold(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.input_item_name)
        val channelView: View = view.findViewById(R.id.input_item_channel)
        val channelImgView: ImageView = view.findViewById(R.id.input_item_channel_img)
        val channelNameView: TextView = view.findViewById(R.id.input_item_channel_name)
        val desView: TextView = view.findViewById(R.id.input_item_desc)
        val imageView: ImageView = view.findViewById(R.id.input_item_img)
        val skipView: View = view.findViewById(R.id.input_item_skip)
    }
    /**
     * The no-data row has nothing to bind.
     */
    inner class NoDataHold(view: View) : RecyclerView.ViewHolder(view)
}
