/*
 * Backs a RecyclerView that shows one header row, followed by either product rows or a single
 * empty-state row. Lists are kept per platform key "1", "2" and "3" in two maps: upcoming items in
 * listMap and history in historyMap. mList holds a copy of whichever entry matches the current
 * listType and platform, and every tab, platform or brand change clears and refills it, then calls
 * notifyDataSetChanged. Construction starts four asynchronous loads: banner, history, upcoming
 * items and brand list. Row clicks and the search button report out through itemSkipListener, and
 * platform switches report through changePlatFromListener; the owner sets both.
 */
package com.example.tanhuos.ui.taobao

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.WebViewActivity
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
import java.util.Date

/**
 * The context is used for inflation, resources, Glide and starting activities. The history-tab
 * popup casts it to BaseActivity, so it must be one whenever that popup can show.
 */
class MonitoringInputAdpter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Created lazily by the first showBrandDialog call and reused for every later opening.
     */
    private var pvNoLinkOptions: OptionsPickerView<String>? = null
    /**
     * Upcoming lists per platform. getFuture puts the same array under "1" and "2", while a brand
     * pick replaces only the current platform's entry; "3" is filled only by a brand pick made
     * while platform is "3".
     */
    private var listMap = HashMap<String, JsonArray>(
            hashMapOf(
                    "1" to JsonArray(),
                    "2" to JsonArray(),
                    "3" to JsonArray()
            )
    )
    /**
     * History per platform. Entries "1" and "2" always get the same array, and "3" stays an empty
     * array.
     */
    private var historyMap = HashMap<String, JsonArray>(
            hashMapOf(
                    "1" to JsonArray(),
                    "2" to JsonArray(),
                    "3" to JsonArray()
            )
    )
    /**
     * Each key is listType followed by platform, so "12" means the upcoming list on platform "2".
     * getItemCount reads it with !!, so listType must stay "1" or "2" and platform must stay "1"
     * to "3".
     */
    private var loadedMap  = hashMapOf(
            "11" to false,
            "12" to false,
            "13" to false,
            "21" to false,
            "22" to false,
            "23" to false
    )
    /**
     * Rows below the header; adapter position p shows mList[p - 1].
     */
    private val mList = ArrayList<JsonElement>()
    /**
     * Stays empty until getBanner finds a matching entry; the header shows a banner only once this
     * has "img_url".
     */
    private var bannerData = JsonObject()
    /**
     * Sent as the third argument of itemSkipListener when the search button is used.
     */
    private val type = "bp"
    /**
     * Platform key "1" to "3"; the header tab at child index i is highlighted when i + 1 equals
     * this value.
     */
    private var platform = "1"
    /**
     * "1" shows the upcoming list (listMap), "2" the history list (historyMap).
     */
    private var listType = "1"
    /**
     * Mirrors the header input, so a rebind of the header can restore the text with setText.
     */
    private var copyString = ""
    private var brandString = ""
    /**
     * Arguments are a position (0 for search and for platform "3" history rows), a link or text,
     * and a third string that is public_time, type or empty.
     */
    private var itemSkipListener: (Int, String, String) -> Unit = { _, _, _ -> }
    private var changePlatFromListener: (String) -> Unit = { }
    /**
     * Picker titles per platform. Index 0 is a placeholder paired with the empty id at index 0 of
     * typeIds, so both lists must grow in step.
     */
    private var typeTitle = HashMap<String, ArrayList<String>>(
            hashMapOf(
                    "1" to arrayListOf("全部"),
                    "2" to arrayListOf("全部"),
                    "3" to arrayListOf("全部")
            )
    )
    /**
     * Radar ids, parallel to typeTitle by index.
     */
    private var typeIds = HashMap<String, ArrayList<String>>(
            hashMapOf(
                    "1" to arrayListOf(""),
                    "2" to arrayListOf(""),
                    "3" to arrayListOf("")
            )
    )
    /**
     * Picked brand row per platform, used to index typeTitle when the header binds and to
     * preselect the picker.
     */
    private var selectRow = HashMap<String, Int>(
            hashMapOf(
                    "1" to 0,
                    "2" to 0,
                    "3" to 0
            )
    )

    /**
     * All four loads are asynchronous and may finish in any order, so each list callback checks
     * the current listType and platform before it touches mList.
     */
    init {
        getBanner()
        getHistory()
        getFuture()
        getBrandList()
    }

    /**
     * Appends each entry's name and radar_id after the placeholder in lists "1" and "2" only. For
     * example, two brands make typeTitle["1"] three long, with titles 1 and 2 matching typeIds at
     * 1 and 2.
     */
    private fun getBrandList () {
        HttpHelps
                .get()
                .getJsonObject("/calendar/bp_list/radar")
                .success {
                    it.get("data").asJsonArray.forEach { item ->
                        typeTitle["1"]!!.add(item.asJsonObject["name"].asString)
                        typeTitle["2"]!!.add(item.asJsonObject["name"].asString)
                        typeIds["1"]!!.add(item.asJsonObject["radar_id"].asString)
                        typeIds["2"]!!.add(item.asJsonObject["radar_id"].asString)
                    }
                }
    }

    /**
     * Each entry's "value" is itself a JSON string and is parsed again. Only entries whose
     * type.key is "self" are kept, and with several matches the last one wins;
     * notifyItemChanged(0) rebinds the header to show it.
     */
    private fun getBanner () {
        HttpHelps
                .get()
                .getJsonObject("/user/customize", hashMapOf("key" to "tools_banner"))
                .success {
                    it.get("data").asJsonArray.forEach { item ->
                        val jsonData = Gson().fromJson<JsonObject>(item.asJsonObject["value"].asString, JsonObject::class.java)
                        if (jsonData["type"].asJsonObject["key"].asString == "self") {
                            bannerData = jsonData
                            notifyItemChanged(0)
                        }
                    }
                }
    }

    private fun getHistory () {
        // The cache defaults to "[]", so a missing value yields an empty array that later !! reads
        // can use.
        historyMap["1"] = Gson().fromJson(PreferencesUtilCache.getString("taobao_history", "[]"), JsonArray::class.java)
        // Platforms "1" and "2" share one array instance.
        historyMap["2"] = historyMap["1"]!!
        Api
                .getTaobaoHistory()
                .success {
                    // An open history tab of platform "1" or "2" is refreshed, as getFuture does
                    // for the upcoming list.
                    historyMap["1"] = it.get("data").asJsonArray
                    historyMap["2"] = it.get("data").asJsonArray
                    // Marking the list as loaded lets getItemCount show the empty-state row when
                    // the result is empty, instead of the header alone.
                    loadedMap["21"] = true
                    loadedMap["22"] = true
                    // If another tab or platform is showing, the data waits in historyMap until a
                    // switch copies it into mList.
                    if (listType == "2" && platform != "3") {
                        mList.clear()
                        mList.addAll(historyMap[platform]!!)
                        notifyDataSetChanged()
                    }
                }
    }

    private fun getFuture () {
        // Starts from the cached upcoming list, like getHistory, with "[]" as the default.
        listMap["1"] = Gson().fromJson(PreferencesUtilCache.getString("taobao_near_sale", "[]"), JsonArray::class.java)
        listMap["2"] = listMap["1"]!!
        Api
                .getBpList()
                .success {
                    // This callback receives the array itself, while getHistory reads it from the
                    // "data" field.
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
    }

    /**
     * viewType 0 is the header, 1 is a product row, and any other value is the empty state,
     * matching getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                HeaderHolder(LayoutInflater.from(context).inflate(R.layout.monitoring_input_header_layout, parent, false))
            }
            1 -> {
                ViewHold(LayoutInflater.from(context).inflate(R.layout.taobao_input_item_layout, parent, false))
            }
            else -> {
                NoDataHold(LayoutInflater.from(context).inflate(R.layout.home_item_nodata_layout, parent, false))
            }
        }
    }

    /**
     * For example, five items give 6 rows. No items but a finished load give 2 (header and empty
     * state). No items before the first response give only the header, so the empty state does not
     * appear early.
     */
    override fun getItemCount(): Int {
        return if (mList.size > 0) 1 + mList.size
        else if (loadedMap["${listType}${platform}"]!!) 2
        else 1
    }

    inner class NoDataHold(itemView: View): RecyclerView.ViewHolder(itemView)

    /**
     * Position 0 is always the header; every other position is a product row when mList has items,
     * otherwise the empty-state row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return 0
        if (mList.size > 0) return 1
        return 2
    }

    inner class HeaderHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val editText: EditText
        val typeContainer: ViewGroup
        val searchButton: TextView
        val searchImg: ImageView
        val bannerImg: ImageView
        val futureButton: TextView
        val historyButton: TextView
        val brandBtn: TextView
        val brandIcon: View
        init {
            editText = itemView.findViewById(R.id.input_header_edit_text)
            typeContainer = itemView.findViewById(R.id.skip_type_container)
            searchButton = itemView.findViewById(R.id.input_header_search)
            searchImg = itemView.findViewById(R.id.input_header_search_img)
            bannerImg = itemView.findViewById(R.id.banner_img)
            futureButton = itemView.findViewById(R.id.type_future)
            historyButton = itemView.findViewById(R.id.type_history)
            brandBtn = itemView.findViewById(R.id.input_header_brand)
            brandIcon = itemView.findViewById(R.id.input_header_brand_icon)

            // Each edit is copied into copyString, which the search click reads.
            editText.addTextChangedListener(HeaderTextWatcher(this))
            // Only the first two children of the type container get handlers; child index 0 maps
            // to platform "1" and index 1 to "2".
            for (index in 0..1) {
                typeContainer.getChildAt(index).clickWithTrigger { HeaderTypeClick(index).onClick(it) }
            }
            searchButton.clickWithTrigger { HeaderSearchClick().onClick(it) }
            // Returning to the upcoming tab has no level check, unlike the history tab.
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
                    // A stored user_level of 0 or less keeps the history tab closed and shows a
                    // popup whose action opens BuyActivity.
                    if (PreferencesUtil.getFloat("user_level") > 0) {
                        listType = "2"
                        mList.clear()
                        mList.addAll(historyMap[platform]!!)
                        notifyDataSetChanged()
                    } else {
                        ToolUtil.showPopView(
                                context as BaseActivity,
                                R.mipmap.rader_icon_tips3_nor,
                                "开通TAN会员，开启更多专属特权！",
                                "去开通",
                                { context.startActivity(Intent(context, BuyActivity::class.java)) }
                        )
                    }
                }
            }
            brandBtn.clickWithTrigger {
                showBrandDialog()
            }
            // Opens the help page in WebViewActivity; the current time in milliseconds is appended
            // as a query value, so each opening uses a different URL.
            itemView.findViewById<View>(R.id.top_click_view).clickWithTrigger {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("title", "使用说明")
                intent.putExtra("url", "http://m.shop.example/h5/self_help.html?v=${Date().time}")
                context.startActivity(intent)
            }
        }
    }

    /**
     * Reads the EditText's own text rather than the callback argument; both carry the same
     * content.
     */
    inner class HeaderTextWatcher(private val holder: HeaderHolder): TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            copyString = holder.editText.text.toString()
        }
        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Index 2 maps to "3", and any other value falls back to "1".
     */
    inner class HeaderTypeClick(val index: Int): View.OnClickListener {
        override fun onClick(v: View?) {
            val changePlatType = when (index) {
                0 -> "1"
                1 -> "2"
                2 -> "3"
                else -> "1"
            }
            setPlatType(changePlatType)
        }
    }

    inner class HeaderSearchClick: View.OnClickListener {
        /**
         * Empty input only shows a toast. Otherwise the listener gets position 0, the text and
         * type.
         */
        override fun onClick(v: View?) {
            if (copyString.isEmpty()) {
                Toast.makeText(context, "请输入淘口令", Toast.LENGTH_SHORT).show()
            }
            else {
                itemSkipListener(0, copyString, type)
            }
        }
    }

    inner class ViewHold(itemView: View): RecyclerView.ViewHolder(itemView) {
        val nameView: TextView
        val channelView: View
        val channelImgView: ImageView
        val channelNameView: TextView
        val desView: TextView
        val imageView: ImageView
        val skipView: View
        init {
            nameView = itemView.findViewById(R.id.input_item_name)
            channelView = itemView.findViewById(R.id.input_item_channel)
            channelImgView = itemView.findViewById(R.id.input_item_channel_img)
            channelNameView = itemView.findViewById(R.id.input_item_channel_name)
            desView = itemView.findViewById(R.id.input_item_desc)
            imageView = itemView.findViewById(R.id.input_item_img)
            skipView = itemView.findViewById(R.id.input_item_skip)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Stores the adapter position on the row view.
        holder.itemView.tag = position
        if (holder.itemViewType == 0) {
            holder as HeaderHolder
            // The tab whose i + 1 equals platform gets white text and its platform background; the
            // other tab gets black text and the bordered background.
            for (i in 0..1) {
                val child = holder.itemView.findViewById<ViewGroup>(R.id.skip_type_container).getChildAt(i) as TextView
                if ((i + 1).toString() == platform) {
                    child.setTextColor(context.getColor(R.color.RealWhiteColor))
                    when (i) {
                        0 -> {
                            child.background = context.getDrawable(R.drawable.shape_taobao_22dp)
                        }
                        1 -> {
                            child.background = context.getDrawable(R.drawable.shape_tmall_22dp)
                        }
                        2 -> {
                            child.background = context.getDrawable(R.drawable.shape_jingdong_22dp)
                        }
                    }
                } else {
                    child.setTextColor(context.getColor(R.color.BlackColor))
                    child.background = context.getDrawable(R.drawable.border_18_radio_border)
                }
            }
            // Hint, search button background and search icon all follow the platform.
            when (platform) {
                "1" -> {
                    holder.editText.hint = "输入商品淘口令"
                    holder.searchButton.setBackgroundResource(R.drawable.shape_taobao_22dp)
                    holder.searchImg.setImageResource(R.mipmap.button_icon_taobao)
                }
                "2" -> {
                    holder.editText.hint = "输入商品喵口令"
                    holder.searchButton.setBackgroundResource(R.drawable.shape_tmall_22dp)
                    holder.searchImg.setImageResource(R.mipmap.button_icon_tmall)
                }
                "3" -> {
                    holder.editText.hint = "输入京东商品链接"
                    holder.searchButton.setBackgroundResource(R.drawable.shape_jingdong_22dp)
                    holder.searchImg.setImageResource(R.mipmap.button_icon_jingdong)
                }
            }
            // setText fires HeaderTextWatcher, which writes the same text back into copyString.
            holder.editText.setText(copyString)
            // The stored row must be a valid index into this platform's titles. Before the brand
            // list arrives, only index 0 exists.
            holder.brandBtn.text = typeTitle[platform]!![selectRow[platform]!!]
            // The brand filter appears only on the upcoming tab.
            if (listType == "1") {
                holder.brandBtn.visibility = View.VISIBLE
                holder.brandIcon.visibility = View.VISIBLE
            } else {
                holder.brandBtn.visibility = View.GONE
                holder.brandIcon.visibility = View.GONE
            }
            // The active tab is bold, 16sp and black; the other is regular, 14sp and grey.
            holder.let {
                if (listType == "1") {
                    it.futureButton.setTextColor(context.getColor(R.color.BlackColor))
                    it.futureButton.setTypeface(Typeface.DEFAULT_BOLD)
                    it.futureButton.textSize = 16.0F
                    it.historyButton.setTextColor(context.getColor(R.color.GraryTooHeavyColor))
                    it.historyButton.textSize = 14.0F
                    it.historyButton.setTypeface(Typeface.DEFAULT)
                } else {
                    it.futureButton.setTextColor(context.getColor(R.color.GraryTooHeavyColor))
                    it.futureButton.textSize = 14.0F
                    it.futureButton.setTypeface(Typeface.DEFAULT)
                    it.historyButton.setTextColor(context.getColor(R.color.BlackColor))
                    it.historyButton.textSize = 16.0F
                    it.historyButton.setTypeface(Typeface.DEFAULT_BOLD)
                }
            }
            // Without "img_url", the banner's visibility is left as the layout or an earlier bind
            // set it.
            if (bannerData.has("img_url")) {
                Glide.with(context).load(bannerData["img_url"].asString).into(holder.bannerImg)
                holder.bannerImg.visibility = View.VISIBLE
                holder.bannerImg.clickWithTrigger {
                    ToolUtil.bannerSkip(context, bannerData)
                }
            }
        }
        else if (holder.itemViewType == 1) {
            holder as ViewHold
            // The offset skips the header at position 0.
            val data = mList[position - 1].asJsonObject
            // Upcoming rows read product_name, link_urls, public_time, radar_img_url, radar_name,
            // currency_unit and product_img_url without presence checks; only price is checked.
            if (listType == "1") {
                holder.nameView.text = data["product_name"].asString
                holder.itemView.clickWithTrigger {
                    // Passes the last entry of link_urls together with the publish time.
                    itemSkipListener(position, data["link_urls"].asJsonArray.last().asString, data["public_time"].asString)
                }
                Glide.with(context).load(data["radar_img_url"].asString).into(holder.channelImgView)
                holder.channelView.visibility = View.VISIBLE
                holder.channelNameView.text = data["radar_name"].asString
                holder.desView.visibility = View.VISIBLE
                // Price is shown only when present and not negative, and it is truncated to an Int
                // before formatting, e.g. 199.9 becomes 199.
                if (data.has("price") && data["price"].asDouble >= 0) {
                    holder.desView.text = "${ToolUtil.doPriceString(data["price"].asDouble.toInt(), data["currency_unit"].asString)} ${getTimeString(data["public_time"].asString)}"
                } else {
                    holder.desView.text = getTimeString(data["public_time"].asString)
                }
                Glide.with(context).load(data["product_img_url"].asString).into(holder.imageView)
                holder.imageView.clickWithTrigger {
                    // The image passes every link_urls entry, in order, to SkipUtil.skip.
                    SkipUtil.skip(
                            "3",
                            ArrayList<String>().let {
                                data["link_urls"].asJsonArray.forEach { item ->
                                    it.add(item.asString)
                                }
                                it
                            },
                            context
                    )
                }
            } else {
                // History rows use name, item_id, price, currency_unit and img_url.
                holder.channelView.visibility = View.GONE
                holder.nameView.text = data["name"].asString
                holder.itemView.clickWithTrigger {
                    // On platforms "1" and "2" the listener gets the row position and an item URL
                    // built from item_id; on "3" it gets position 0 and the raw item_id.
                    if (platform != "3") {
                        itemSkipListener(position, "taobao://item.taobao.com/item.htm?id=${data["item_id"].asString}", "")
                    } else {
                        itemSkipListener(0, data["item_id"].asString, "")
                    }
                }
                if (platform == "3") {
                    holder.imageView.clickWithTrigger {
                        SkipUtil.skip("3", listOf(SkipUtil.getJingdongLink(data["item_id"].asString)), context)
                    }
                } else {
                    holder.imageView.clickWithTrigger {
                        SkipUtil.skip("3", listOf("taobao://item.taobao.com/item.htm?id=${data["item_id"].asString}"), context)
                    }
                }
                // Price is read as a string here. An empty string hides the description; anything
                // else is parsed as a double and truncated like upcoming prices.
                if (data["price"].asString.isNotEmpty()) {
                    holder.desView.visibility = View.VISIBLE
                    holder.desView.text = ToolUtil.doPriceString(data["price"].asDouble.toInt(), data["currency_unit"].asString)
                } else {
                    holder.desView.visibility = View.GONE
                }
                holder.channelView.visibility = View.GONE
                Glide.with(context).load(data["img_url"].asString).into(holder.imageView)
            }
        }
    }

    /**
     * Expects text with year at 0–3, month at 5–6, day at 8–9 and "HH:mm" at 11–15. Today's date
     * gives the today prefix and the time. The same year gives month and day without leading
     * zeros, e.g. "03" and "07" become 3 and 7. Other years also show the year.
     */
    private fun getTimeString(time: String): String {
        var dateString = time
        // Text shorter than 16 characters is returned unchanged; non-digits at the date positions
        // make toInt throw NumberFormatException.
        if (time.length >= 16) {
            val year = time.substring(0, 4)
            val month = time.substring(5, 7)
            val day = time.substring(8, 10)
            val todayDate = Calendar.getInstance()
            // Calendar.MONTH counts from 0, hence the + 1.
            if (year.toInt() == todayDate.get(Calendar.YEAR)
                    && month.toInt() == todayDate.get(Calendar.MONTH) + 1
                    && day.toInt() == todayDate.get(Calendar.DAY_OF_MONTH)
            ) {
                dateString = "今天 ${time.substring(11, 16)}"
            } else if (year.toInt() == todayDate.get(Calendar.YEAR)) {
                dateString = "${month.toInt()}月${day.toInt()}日 ${time.substring(11, 16)}"
            } else {
                dateString = "${year.toInt()}年${month.toInt()}月${day.toInt()}日 ${time.substring(11, 16)}"
            }
        }
        return dateString
    }

    /**
     * Refills mList from the map for the current tab and tells the listener before redrawing. On
     * platform "3", nothing shown here sets loadedMap "13" or "23" to true, so an empty list there
     * shows only the header.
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
     * An empty type, or the current platform, only rebinds the header. Any other type switches
     * platform; its full redraw rebinds the header with the new text. type must be "1" to "3", or
     * getItemCount's !! read fails.
     */
    fun setCopyString(s: String, type: String = "") {
        copyString = s
        if (type == "" || type == platform) {
            notifyItemChanged(0)
        } else {
            setPlatType(type)
        }
    }

    /**
     * Replaces any listener set before.
     */
    fun setItemSkipListener(cb: (Int, String, String) -> Unit) {
        itemSkipListener = cb
    }

    /**
     * Replaces any listener set before.
     */
    fun setPlatFormTypeListener(cb: (String) -> Unit) {
        changePlatFromListener = cb
    }

    /**
     * Shows the picker with the current platform's titles and stored row.
     */
    internal fun showBrandDialog() {
        if (pvNoLinkOptions == null) {
            // The picker is built once. Its titles are reset below to the current platform's
            // typeTitle list on every open.
            pvNoLinkOptions = OptionsPickerBuilder(context, object : OnOptionsSelectListener {
                override fun onOptionsSelect(options1: Int, option2: Int, options3: Int, v: View) {
                    // A request is sent only when the chosen row differs from the stored one, so
                    // picking the same brand again does nothing.
                    if (selectRow[platform] == null || selectRow[platform] != option2) {
                        // Stored before the request returns, so the header shows the new title at
                        // its next bind.
                        selectRow[platform] = option2
                        // The result is kept for the platform it was chosen on and shown only
                        // while that platform's upcoming list is still on screen.
                        val selectPlatform = platform
                        Api
                                .getBpList(typeIds["1"]!![option2])
                                .success {
                                    listMap[selectPlatform] = it
                                    if (listType == "1" && platform == selectPlatform) {
                                        mList.clear()
                                        mList.addAll(listMap[platform]!!)
                                        notifyDataSetChanged()
                                    }
                                }
                    }
                }
            })
                    .setLayoutRes(R.layout.pickerview_taobao_brand_options, CustomListener { v ->
                        v.findViewById<TextView>(R.id.tv_finish).clickWithTrigger {
                            // returnData runs onOptionsSelect with the wheels' current positions
                            // before the picker closes.
                            pvNoLinkOptions?.returnData()
                            pvNoLinkOptions?.dismiss()
                        }
                        v.findViewById<TextView>(R.id.iv_cancel).clickWithTrigger {
                            pvNoLinkOptions?.dismiss()
                        }
                    })
                    .build()
        }
        // Only the middle wheel has items, so option2 in the select callback is the picked title's
        // index.
        pvNoLinkOptions?.setNPicker(emptyList(), typeTitle[platform]!!, emptyList())
        // Opens with the stored row for this platform already picked.
        pvNoLinkOptions?.setSelectOptions(0, selectRow[platform]!!, 0)
        pvNoLinkOptions?.show()
    }
}
