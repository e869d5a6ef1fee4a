/*
 * Drives a RecyclerView home screen with three fixed rows followed by one row per entry in list.
 * Position 0 is a banner carousel, position 1 is a tool strip, and position 2 is a header holding
 * hot goods, trending brands and a city bar; when list is empty, a single placeholder row follows
 * instead of list rows. All row data comes from the constructor's maps, whose numbers are read as
 * Double. The refresh methods replace those lists in place and notify only the positions that read
 * them. Each bind rebuilds the tool strip and header children from scratch. Every tap is reported
 * through the one OnItemClickListener, while areaString carries the selected city between header
 * binds, city taps and refreshArea/refreshAreaString.
 */
package com.elderix.kotlin_1

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.home.CityActivity
import com.example.tanhuos.ui.home.CityScrollView
import com.example.tanhuos.ui.home.HomeBannerHolder
import com.example.tanhuos.ui.home.HomeCityChannelsAdpter
import com.example.tanhuos.ui.home.ImageAdapter
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.ui.view.GoodCodeView
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnBannerListener

import java.util.ArrayList
import java.util.Calendar

import kotlin.math.max

/**
 * The lists are kept by reference and cleared and refilled by the refresh methods, so any caller
 * holding the same list objects sees those changes. toolList entries are mutable maps because a
 * tool tap blanks that entry's "icon" value.
 */
class HomeAdpter(
    var list: MutableList<Map<*, *>>,
    var bannerList: MutableList<Map<*, *>>,
    var toolList: MutableList<MutableMap<String, Any>>,
    var goodsList: MutableList<Map<*, *>>,
    var tideList: MutableList<Map<*, *>>,
    var areaList: MutableList<Map<*, *>>,
    var context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Name of the city highlighted in the header's city bar. An empty value means nothing is
     * chosen yet, which makes the next header bind select the first area and report it through
     * onClick.
     */
    var areaString: String = ""

    /**
     * Both fields are reassigned on every bind of a list row, so they only refer to the most
     * recently bound row's channel list.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: HomeCityChannelsAdpter

    /**
     * Items for the rotating banner inside the tool whose skip_type is 8. While this list is
     * empty, that tool falls back to the ordinary icon layout.
     */
    private var smsList = ArrayList<JsonElement>()

    /**
     * Assigned only when the header view holder is created. refreshCityScrollView throws
     * UninitializedPropertyAccessException if it is called before that happens.
     */
    private lateinit var cityScrollView: CityScrollView

    interface OnItemClickListener {
        /**
         * Each call site fills only the argument that matters to it and leaves the rest as "", an
         * empty map or 0. position carries a list row's tag; area_id carries a city id; area_add,
         * goods_more and allBrand are "1" for the add-city, more-hot and all-brands buttons;
         * goods_code is set for a hot good; brandInfo is set for a trending brand; toolType
         * carries a tool's skip type.
         */
        fun OnItemClick(
            view: View,
            position: Int,
            area_id: String,
            area_add: String,
            goods_code: String,
            goods_more: String,
            brandInfo: Map<String, Any>,
            allBrand: String,
            toolType: Int
        )
    }

    /**
     * Every click handler dereferences this with !!, so it must be set through setOnItemClick
     * before any row can be tapped. The header bind also calls it directly when no city is
     * selected yet.
     */
    var onClick: OnItemClickListener? = null

    interface OnScrollListener {
        fun OnScroll(x: Int)
    }
    /**
     * Receives the city bar's horizontal scroll offset. It must be set before the header's city
     * bar can scroll, because the forwarding code uses !!.
     */
    var onScroll: OnScrollListener? = null

    private var notifyType = -1

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }

    fun setCityScroll(onScroll: OnScrollListener) {
        this.onScroll = onScroll
    }

    /**
     * The view type comes from getItemViewType, so the layout depends only on position and on
     * whether list is empty. Every type uses the plain Holder, and onBindViewHolder looks views up
     * by id each time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        val vh: RecyclerView.ViewHolder
        when (viewType) {
            0 -> {
                view = LayoutInflater.from(context).inflate(R.layout.home_banner, parent, false)

                // The banner's height keeps a 67:28 ratio to the width that remains after
                // subtracting dip2px(context, 40.0). For example, a remaining width of 670 px
                // gives 670 / 67 * 28 = 280 px.
                val marginwidth = ToolUtil.mScreenWidth(context) - ToolUtil.dip2px(context, 40.0)
                val params: ViewGroup.LayoutParams = view.layoutParams
                params.height = (marginwidth / 67 * 28).toInt()    // 左右边距 20dp
                vh = Holder(view)
            }

            1 -> {
                view = LayoutInflater.from(context).inflate(R.layout.home_tools, parent, false)
                vh = Holder(view)
            }

            2 -> {   //商品头部栏
                view = LayoutInflater.from(context).inflate(R.layout.home_header_item_layout, parent, false)

                 // Kept so that refreshCityScrollView can move the city bar from outside the bind
                 // cycle.
                 cityScrollView = view.findViewById(R.id.home_city_horizontalScrollView)

                view.findViewById<TextView>(R.id.home_all_tide).clickWithTrigger(){
                    // The "all brands" tap reports allBrand as "1".
                    onClick!!.OnItemClick(view.findViewById<TextView>(R.id.home_all_tide), 0, "", "", "", "", mapOf(),"1",0)
                }
                vh = Holder(view)
            }

            3 -> {  //商品信息
                view = LayoutInflater.from(context).inflate(R.layout.home_item_layout, parent, false)
                vh = Holder(view)
                view.clickWithTrigger() {
                    // The tag is read at tap time and is set to the adapter position in
                    // onBindViewHolder. The listener therefore receives the list index plus 3, and
                    // the row must have been bound before any tap.
                    onClick!!.OnItemClick(view, view.tag as Int, "", "", "", "", mapOf(),"",0)
                }
            }

            else -> {   //空数据
                // Used for type 4, the single placeholder shown when list is empty.
                view = LayoutInflater.from(context).inflate(R.layout.home_item_nodata_layout, parent, false)
                vh = Holder(view)
            }
        }

        return vh
    }

    /**
     * Holds no view references, so every bind finds its views again through findViewById.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {}


    /**
     * The three fixed rows are always counted. An empty list still adds one placeholder row: 0
     * entries give 4 items, and 5 entries give 8 items at positions 0..7.
     */
    override fun getItemCount(): Int {
        if (list.size == 0) {
            return 4
        } else {
            return list.size + 3
        }
    }

    /**
     * Position 3 is the first list row when list has entries, and the placeholder when it is
     * empty. With 2 entries, positions 3 and 4 are type 3, which map to list[0] and list[1].
     */
    override fun getItemViewType(position: Int): Int {

        return when (position) {
            0 -> 0   //轮播图 view
            1 -> 1   //工具栏 view
            2 -> 2   //商品头部栏 view
            else -> if (list.size > 0) 3 else 4   //3 商品信息  4 空白数据占位
        }
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Position 2 rebuilds three sections in one pass (hot goods, trending brands and cities),
        // so any refresh that touches one of them rebinds all three.
        when (getItemViewType(position)) {
            0 -> {
                // The banner adapter is set again on every bind from the current bannerList, which
                // is how refreshBannerList takes effect.
                viewHolder.itemView.findViewById<Banner<*, HomeBannerHolder>>(R.id.home_banner).setAdapter(HomeBannerHolder(bannerList))
                viewHolder.itemView.findViewById<Banner<*, *>>(R.id.home_banner).setIndicator(CircleIndicator(context))
                viewHolder.itemView.findViewById<Banner<Any, *>>(R.id.home_banner).setOnBannerListener(object : OnBannerListener<Any> {
                    override fun OnBannerClick(data: Any, position: Int) {
                        // The tapped index is used directly on bannerList. That entry's "value"
                        // text is parsed as a JSON object and handed to ToolUtil.bannerSkip.
                        val info = Gson().fromJson(bannerList[position]["value"].toString(), JsonObject::class.java)
                        ToolUtil.bannerSkip(context, info)
                    }

                })
            }

            1 -> {
                notifyType = 1
                // The strip is rebuilt on every bind, so old children are removed first; without
                // this, each rebind would append a second copy of every tool.
                viewHolder.itemView.findViewById<LinearLayout>(R.id.home_tools).removeAllViews()
                if (toolList.size > 0) {
                    // Each tool gets one fifth of the screen width minus dip2px(context, 14.0),
                    // using integer division, so five tools fill a row.
                    val linearParams = LinearLayout.LayoutParams((ToolUtil.mScreenWidth(context).toInt() - ToolUtil.dip2px(context, 14.0)) / 5, LinearLayout.LayoutParams.WRAP_CONTENT)  //工具栏模块 底部页面 布局


                    for (data in toolList) {
                        var toolsView: View
                        // skip_type is cast to Double, as numbers in these maps are. The SMS
                        // layout with its banner is used only when skip_type is 8 and smsList has
                        // items.
                        if ((data["skip_type"] as Double) == 8.0 && smsList.isNotEmpty()) {
                            toolsView = LayoutInflater.from(context).inflate(R.layout.tool_sms_register, null)
                            toolsView.layoutParams = linearParams

                            val smsBanner = toolsView.findViewById<Banner<*, ImageAdapter>>(R.id.home_sms_banner)
                            smsBanner.setAdapter(ImageAdapter(smsList))
                            // The SMS banner cannot be swiped by the user; it loops on its own and
                            // starts immediately.
                            smsBanner.setUserInputEnabled(false)
                            smsBanner.isAutoLoop(true)
                            smsBanner.setIndicator(CircleIndicator(context), false)
                            smsBanner.start()

                            val homeSmsImgAnimation = toolsView.findViewById<View>(R.id.home_sms_img_animation)
                            val smsImgAnimation = AnimationUtils.loadAnimation(context, R.anim.sms_bg_animation)
                            homeSmsImgAnimation.animation = smsImgAnimation

                            // Each time the view is attached to a window, the same loaded
                            // animation is applied again. Detaching does nothing.
                            homeSmsImgAnimation.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener{
                                override fun onViewAttachedToWindow(v: View?) {
                                    v?.animation = smsImgAnimation
                                }

                                override fun onViewDetachedFromWindow(v: View?) {
                                }

                            })

                        } else {

                            toolsView = LayoutInflater.from(context).inflate(R.layout.home_tool_item, null)
                            toolsView.layoutParams = linearParams

                            // Ordinary tools show the image from img_url through Glide.
                            Glide.with(context).load(data["img_url"]).into(toolsView.findViewById<ImageView>(R.id.home_sms_img)) //工具栏模块 底部页面 View
                        }

                        var smsIcon = toolsView.findViewById<TextView>(R.id.home_sms_icon)
                        var smsName = toolsView.findViewById<TextView>(R.id.home_sms_name)

                        // The badge is only made visible when icon is non-empty. Since the tool
                        // view is freshly inflated on every bind, the layout's default visibility
                        // covers the other case.
                        if (data["icon"].toString().isNotEmpty()) {
                            smsIcon.visibility = View.VISIBLE
                            smsIcon.text = data["icon"].toString()
                        }
                        smsName.text = data["name"].toString()

                        // A tap tells the server to clear this quick-skip entry and blanks "icon"
                        // in the shared map so later rebinds keep the badge hidden. It then hides
                        // the badge and reports skip_type as an Int; for example, 8.0 becomes
                        // "8.0", then "8", then 8.
                        toolsView.clickWithTrigger {
                            clearQuickSkip(data["id"].toString())
                            data["icon"] = ""
                            smsIcon.visibility = View.INVISIBLE
                            onClick!!.OnItemClick(toolsView, 0, "", "", "", "", mapOf(),"", data["skip_type"].toString().split(".").first().toInt())
                        }
                        viewHolder.itemView.findViewById<LinearLayout>(R.id.home_tools).addView(toolsView)
                    }
                }

                // Logs the strip's height under the tag "hot" 3000 ms after binding.
                viewHolder.itemView.findViewById<LinearLayout>(R.id.home_tools).postDelayed({
                    var lp = viewHolder.itemView.findViewById<LinearLayout>(R.id.home_tools)
                    Log.i("hot", "${lp.height}")
                }, 3000)

            }

            2 -> {


                // Logs the hot goods container's height under the tag "hot" 3000 ms after binding.
                viewHolder.itemView.findViewById<LinearLayout>(R.id.home_hot_liner_layout).postDelayed({
                    var lp = viewHolder.itemView.findViewById<LinearLayout>(R.id.home_hot_liner_layout)
                    Log.i("hot", "${lp.height}")
                }, 3000)

                // Cleared before rebuilding, for the same reason as the tool strip.
                viewHolder.itemView.findViewById<LinearLayout>(R.id.home_hot_liner_layout).removeAllViews()

                if (goodsList.size > 0) {  //热门号码 底部页面
                    // This is the number of two-item columns, rounded up: 4 goods give 2 columns
                    // and 5 goods give 3.
                    val groupCount = if (goodsList.size % 2 == 0) goodsList.size / 2 else goodsList.size / 2 + 1

                    // Each pass builds one vertical column. The parameter objects created here are
                    // shared by that column's two items.
                    for (i in 0 until groupCount) {   //控制行数

                        val mainLinerLayoutParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 274.0), LinearLayout.LayoutParams.WRAP_CONTENT)
                        val homeGoodsImgParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 73.0), ToolUtil.dip2px(context, 70.0))
                        val homeGoodsInfoParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 173.0), ToolUtil.dip2px(context, 84.0))
                        val homeGoodsNameParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        val homeGoodsInfoLinerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        val homeGoodsDesParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        val homeGoodsEmptyParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        val homeGoodsTimerParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 60.0), ToolUtil.dip2px(context, 16.0))
                        homeGoodsImgParams.leftMargin = ToolUtil.dip2px(context, 7.0)
                        homeGoodsImgParams.topMargin = ToolUtil.dip2px(context, 7.0)
                        homeGoodsInfoParams.leftMargin = ToolUtil.dip2px(context, 9.0)
                        homeGoodsNameParams.topMargin = ToolUtil.dip2px(context, 8.0)
                        homeGoodsInfoLinerParams.topMargin = ToolUtil.dip2px(context, 10.0)
                        homeGoodsEmptyParams.weight = 1.0f

                        val mainLiner = LinearLayout(context)
                        mainLiner.orientation = LinearLayout.VERTICAL
                        // Only the second and later columns get a left gap, so the first column
                        // sits flush against the start.
                        if (i > 0) {
                            mainLinerLayoutParams.leftMargin = ToolUtil.dip2px(context, 12.0)
                        }
                        mainLiner.layoutParams = mainLinerLayoutParams


                        for (j in 0..1) {    //bind 列数

                            // i * 2 + j is the index into goodsList. With 5 goods, column 2 holds
                            // index 4, and j = 1 would reach index 5, so the column ends after one
                            // item.
                            if ((i * 2 + j) > (goodsList.size - 1)) break

                            val goodsItemLinerLayout = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 274.0), ToolUtil.dip2px(context, 84.0))
                            val itemLinerLayout = LinearLayout(context)
                            itemLinerLayout.orientation = LinearLayout.HORIZONTAL

                            itemLinerLayout.setBackgroundResource(R.drawable.shape_grey_5dp)


                            // The lower item of each column is pushed down to leave a gap below
                            // the upper one.
                            if (j == 1) {
                                goodsItemLinerLayout.topMargin = ToolUtil.dip2px(context, 12.0)
                            }
                            itemLinerLayout.layoutParams = goodsItemLinerLayout

                            itemLinerLayout.clickWithTrigger(){
                                // The good's goods_code is read when the tap happens, not when the
                                // view is built.
                                onClick!!.OnItemClick(itemLinerLayout, 0, "", "", "${goodsList[i * 2 + j]["goods_code"]}", "", mapOf(),"",0)
                            }

                            mainLiner.addView(itemLinerLayout)

                            var homeGoodsImg = PrettyImageView(context)   //热门号码 商品头像容器
                            homeGoodsImg.setRadius(ToolUtil.dip2px(context, 8.0))
                            homeGoodsImg.layoutParams = homeGoodsImgParams

                            Glide.with(context).load(goodsList[(i * 2 + j)]["img_url"]).centerCrop().into(homeGoodsImg)

                            itemLinerLayout.addView(homeGoodsImg)  //商品头像

                            val linerInfoLayout = LinearLayout(context)
                            linerInfoLayout.orientation = LinearLayout.VERTICAL
                            linerInfoLayout.layoutParams = homeGoodsInfoParams
                            itemLinerLayout.addView(linerInfoLayout)

                            val homeGoodsName = TextView(context)
                            homeGoodsName.layoutParams = homeGoodsNameParams
                            homeGoodsName.text = goodsList[(i * 2 + j)]["goods_name"].toString()
                            homeGoodsName.textSize = 14f
                            homeGoodsName.setTextColor(context.resources.getColor(R.color.BlackColor))
                            homeGoodsName.setTextAppearance(context, R.style.BoldText)
                            homeGoodsName.maxLines = 2
                            linerInfoLayout.addView(homeGoodsName)


                            val goodsInfoLiner = LinearLayout(context)
                            goodsInfoLiner.orientation = LinearLayout.HORIZONTAL
                            goodsInfoLiner.layoutParams = homeGoodsInfoLinerParams
                            linerInfoLayout.addView(goodsInfoLiner)

                            val homeGoodsDes = TextView(context)
                            homeGoodsDes.layoutParams = homeGoodsDesParams
                            homeGoodsDes.setTextColor(context.resources.getColor(R.color.GraryTooHeavyColor))
                            // num is cast to Double and shown as a whole number of sale channels.
                            homeGoodsDes.text = "${((goodsList[(i * 2 + j)]["num"]) as Double).toInt()}条发售渠道"
                            homeGoodsDes.textSize = 12f

                            goodsInfoLiner.addView(homeGoodsDes)

                            val homeGoodsEmpty = TextView(context)
                            homeGoodsEmpty.layoutParams = homeGoodsEmptyParams
                            goodsInfoLiner.addView(homeGoodsEmpty)


                            var homeGoodsTimer = TextView(context)
                            homeGoodsTimer.layoutParams = homeGoodsTimerParams
                            homeGoodsTimer.textSize = 12f
                            homeGoodsTimer.textAlignment = View.TEXT_ALIGNMENT_CENTER


                            // public_time must have at least 10 characters and is sliced as
                            // yyyy?MM?dd (positions 0-4, 5-7 and 8-10). A shorter value leaves the
                            // timer blank, with no background.
                            if (goodsList[(i * 2 + j)]["public_time"].toString().length >= 10) {
                                val timerValue = (goodsList[(i * 2 + j)]["public_time"].toString()).substring(0, 10)
                                val timerYear = timerValue.substring(0, 4)
                                val timerMonth = timerValue.substring(5, 7)
                                val timerDay = timerValue.substring(8, 10)
                                //时间判断
                                val calendar = Calendar.getInstance()

                                // Calendar.MONTH counts from 0, hence the +1. A match with today's
                                // date shows the red "today" badge. Otherwise the month and day
                                // are shown with leading zeros dropped by parseInt, so "03" and
                                // "07" become 3月7日.
                                if (timerYear.toInt() == calendar[Calendar.YEAR] && timerMonth.toInt() == calendar[Calendar.MONTH] + 1 && timerDay.toInt() == (calendar[Calendar.DAY_OF_MONTH])) {
                                    homeGoodsTimer.setBackgroundResource(R.drawable.shape_red_border_8dp)
                                    homeGoodsTimer.setTextColor(context.resources.getColor(R.color.RedColor))
                                    homeGoodsTimer.text = "今日发售"

                                } else {
                                    homeGoodsTimer.setBackgroundResource(R.drawable.shape_grey_border_8dp)
                                    homeGoodsTimer.setTextColor(context.resources.getColor(R.color.GraryTooHeavyColor))
                                    homeGoodsTimer.text = "${Integer.parseInt(timerMonth)}月${Integer.parseInt(timerDay)}日"
                                }
                            }


                            goodsInfoLiner.addView(homeGoodsTimer)

                        }

                        // Each finished column is added with its own layout parameters, so the
                        // left margin set above applies.
                        viewHolder.itemView.findViewById<LinearLayout>(R.id.home_hot_liner_layout)
                            .addView(mainLiner,mainLinerLayoutParams)
                    }

                }


                //热门潮牌
                viewHolder.itemView.findViewById<LinearLayout>(R.id.home_tide_liner_layout).removeAllViews()
                // The brand cards are rebuilt on every bind after the container is cleared.
                if (tideList.size > 0) {
                    val linerParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 130.0), ToolUtil.dip2px(context, 130.0))
                    val linerTextParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 130.0), ToolUtil.dip2px(context, 34.0))
                    val linerTextTwoParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 130.0), ToolUtil.dip2px(context, 24.0))

                    for (data in tideList) {   //外层控制器  liner
                        val mainLinerParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 130.0), ToolUtil.dip2px(context, 190.0))

                        // The card whose img_url matches the last entry's gets no right margin, so
                        // the row ends without a trailing gap.
                        if (data["img_url"] == tideList.last()["img_url"]) {
                            mainLinerParams.rightMargin = 0
                        } else {
                            mainLinerParams.rightMargin = ToolUtil.dip2px(context, 12.0)
                        }
                        val liner = LinearLayout(context)
                        liner.orientation = LinearLayout.VERTICAL
                        liner.setBackgroundResource(R.drawable.shape_white_8dp)
                        liner.layoutParams = mainLinerParams
                        val pretty = PrettyImageView(context)
                        pretty.setBackgroundResource(R.drawable.tide_bg)
                        pretty.setLeftTopRadius(ToolUtil.dip2px(context, 8.0))
                        pretty.setRightTopRadius(ToolUtil.dip2px(context, 8.0))
                        pretty.layoutParams = linerParams

                        Glide.with(context).load(data["img_url"]).centerCrop().into(pretty)

                        liner.addView(pretty)  //热门潮牌 商品头像区域  底部页面

                        val tvTop = TextView(context)
                        tvTop.layoutParams = linerTextParams
                        tvTop.setTextColor(context.resources.getColor(R.color.BlackColor))
                        tvTop.text = data["brand"].toString()
                        tvTop.textSize = 14f
                        tvTop.setPadding(ToolUtil.dip2px(context, 12.0), ToolUtil.dip2px(context, 10.0), ToolUtil.dip2px(context, 12.0), 0)

                        liner.addView(tvTop)

                        val tvBottom = TextView(context)
                        tvBottom.layoutParams = linerTextTwoParams
                        tvBottom.setTextColor(context.resources.getColor(R.color.GraryHeavyColor))
                        // year, season and week are joined with no separator.
                        tvBottom.text = "${data["year"]}${data["season"]}${data["week"]}"
                        tvBottom.textSize = 12f
                        tvBottom.setPadding(ToolUtil.dip2px(context, 12.0), ToolUtil.dip2px(context, 2.0), ToolUtil.dip2px(context, 12.0), 0)

                        liner.addView(tvBottom)

                        liner.clickWithTrigger{
                            // brandInfo is assembled from brand_img_url, brand, brand_id and
                            // shell_id, stored under the keys img_url, name, brand_id and
                            // shell_id.
                            onClick!!.OnItemClick(liner, 0, "", "", "", "",mapOf("img_url" to data["brand_img_url"].toString(),"name" to data["brand"].toString(),"brand_id" to data["brand_id"].toString(),"shell_id" to data["shell_id"].toString()),"",0)
                        }

                        viewHolder.itemView.findViewById<LinearLayout>(R.id.home_tide_liner_layout).addView(liner, mainLinerParams)
                    }
                }

                //热门全部更多
                viewHolder.itemView.findViewById<TextView>(R.id.home_morehot).clickWithTrigger ()  {
                    // The "more hot" tap reports goods_more as "1".
                    onClick!!.OnItemClick(viewHolder.itemView.findViewById<TextView>(R.id.home_add_city), 0, "", "", "", "1", mapOf(),"",0)
                }

                //城市栏
                viewHolder.itemView.findViewById<LinearLayout>(R.id.home_city_liner_layout).removeAllViews()
                // The city tabs are rebuilt on every bind. Their highlight comes only from
                // areaString.
                if(areaList.size>0){
                    val linerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    val linerCityTV = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ToolUtil.dip2px(context, 42.0))
                    val linerCityTVAdd = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 28.0), LinearLayout.LayoutParams.WRAP_CONTENT)

                    for(city in areaList){
                        val liner = LinearLayout(context)
                        liner.orientation = LinearLayout.VERTICAL
                        liner.layoutParams = linerParams

                        val textCityName = TextView(context)
                        textCityName.layoutParams = linerCityTV
                        textCityName.text = city["name"].toString()
                        textCityName.textSize = 14f

                        liner.addView(textCityName)   // 子控制器一   TextView  城市名称

                        val textCityRedLine = TextView(context)
                        textCityRedLine.layoutParams = linerCityTVAdd
                        textCityRedLine.setBackgroundResource(R.drawable.shape_red_line_2dp)
                        textCityRedLine.visibility = View.INVISIBLE

                        liner.addView(textCityRedLine)  //子控制器二 TextView  选中状态

                        //如果areaString为空  默认赋值第一个
                        if(areaString.isEmpty()){
                            areaString = areaList.first()["name"].toString()
                            // This runs during the first loop pass at most, because areaString is
                            // filled just above it. The area_id goes from Double to Int to String,
                            // so 12.0 is reported as "12".
                            onClick!!.OnItemClick(textCityName, 0, (areaList.first()["area_id"] as Double).toInt().toString(), "", "", "", mapOf(),"",0)
                        }

                        //默认第一个选中，之后点击哪个选中哪个
                        if(city["name"] == areaString) {
                            textCityRedLine.visibility = View.VISIBLE
                            textCityName.setTextColor(context.resources.getColor(R.color.BlackColor))
                            textCityName.setTextAppearance(context, R.style.BoldText)
                        }else{
                            textCityRedLine.visibility = View.INVISIBLE
                            textCityName.setTextColor(context.resources.getColor(R.color.GraryTooHeavyColor))
                            textCityName.setTextAppearance(context, R.style.NormalText)
                        }

                        // The match is by name. The first city is left-aligned with no left
                        // padding, so the bar starts flush at the edge.
                        if(city["name"] == areaList.first()["name"]){
                            liner.gravity = Gravity.LEFT
                            textCityName.setPadding(0, ToolUtil.dip2px(context, 12.0), ToolUtil.dip2px(context, 16.0), 0)  //第一个改变间距

                        }else {
                            liner.gravity = Gravity.CENTER_HORIZONTAL
                            textCityName.setPadding(ToolUtil.dip2px(context, 16.0), ToolUtil.dip2px(context, 12.0), ToolUtil.dip2px(context, 16.0), 0)
                        }

                        // A tap stores the tapped name and rebinds every row, so the header
                        // redraws with the new highlight. It then reports the city's area_id.
                        textCityName.clickWithTrigger() {                                     //choose city click
                            areaString = textCityName.text.toString()
                            notifyDataSetChanged()
                            onClick!!.OnItemClick(textCityName, 0, (city["area_id"] as Double).toInt().toString(), "", "", "",mapOf(), "",0)
                        }

                        viewHolder.itemView.findViewById<LinearLayout>(R.id.home_city_liner_layout).addView(liner, linerParams)

                    }

                }

                //无城市时隐藏 home_add_city
                if(areaList.size > 0){
                    // The add-city button is hidden while no cities are subscribed.
                    viewHolder.itemView.findViewById<TextView>(R.id.home_add_city).visibility = View.VISIBLE
                }else{
                    viewHolder.itemView.findViewById<TextView>(R.id.home_add_city).visibility = View.INVISIBLE
                }


                //city栏平移状态监听
                viewHolder.itemView.findViewById<CityScrollView>(R.id.home_city_horizontalScrollView).setOnScrollListener(object : CityScrollView.OnScrollListener {
                    override fun onScroll(x: Int) {
                            // The offset passed on is the view's current scrollX, read again at
                            // callback time, rather than the x argument.
                            onScroll!!.OnScroll(viewHolder.itemView.findViewById<CityScrollView>(R.id.home_city_horizontalScrollView).scrollX)
                    }
                })

                //选择城市按钮
                viewHolder.itemView.findViewById<TextView>(R.id.home_add_city).clickWithTrigger  {
                    // The add-city tap reports area_add as "1".
                    onClick!!.OnItemClick(viewHolder.itemView.findViewById<TextView>(R.id.home_add_city), 0, "", "1", "", "", mapOf(),"",0)
                }
            }

            3 -> {

                // List rows start at position 3, so list[position - 3] is this row's entry.
                viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_name).text = "${(list[position - 3])["name"]}"
                var goodImg = (list[position - 3])["img_urls"] as List<String>
                // Only the first image is shown, so img_urls must hold at least one URL.
                Glide.with(context).load(goodImg[0]).into(viewHolder.itemView.findViewById<PrettyImageView>(R.id.home_city_good_img))

                // A missing or empty goods_code hides the code view and removes the price's left
                // margin. A present code shows the code and gives the price a left margin of
                // dip2px(context, 14.0).
                if(list[position-3]["goods_code"] == null || list[position-3]["goods_code"].toString().isEmpty()){
                    viewHolder.itemView.findViewById<GoodCodeView>(R.id.home_city_goodcode).visibility = View.GONE
                    viewHolder.itemView.findViewById<GoodCodeView>(R.id.home_city_goodcode).text = ""
                    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    params.setMargins(0, 0, 0, 0)
                    viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_price).layoutParams = params
                }else{
                    viewHolder.itemView.findViewById<GoodCodeView>(R.id.home_city_goodcode).visibility = View.VISIBLE
                    viewHolder.itemView.findViewById<GoodCodeView>(R.id.home_city_goodcode).text = list[position-3]["goods_code"].toString()
                    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    params.setMargins(ToolUtil.dip2px(context, 14.0), 0, 0, 0)
                    viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_price).layoutParams = params
                }

                // A null, empty or -1.0 price leaves the price blank; any other value is shown as
                // a whole number, so 199.0 becomes "¥199". The null check comes first, so the cast
                // only runs on a present value.
                if(list[position-3]["price"] == null || list[position-3]["price"].toString().isEmpty() || (list[position-3]["price"] as Double) == -1.0){
                    viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_price).text = ""
                }else{
                    viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_price).text = "¥${(((list[(position - 3)])["price"]) as Double).toInt()}"
                }

                // This counts the entries in channel_infos; it does not read a separate count
                // field.
                viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_num).text = "${((list[(position - 3)])["channel_infos"] as List<Map<*,*>>).size}"+"条发售信息"

                // roll is compared to the string "1", which marks the row as expanded and shows
                // the down arrow.
                if ((list[(position - 3)])["roll"] == "1"){
                    viewHolder.itemView.findViewById<ImageView>(R.id.home_city_good_arrow).setImageResource(R.mipmap.rader_icon_next_down_nor)
                }else{
                    viewHolder.itemView.findViewById<ImageView>(R.id.home_city_good_arrow).setImageResource(R.mipmap.rader_icon_next_nor)
                }

                // A new child adapter and layout manager are made on every bind, so each row shows
                // its own channel_infos.
                adapter = HomeCityChannelsAdpter(list[position - 3]["channel_infos"] as MutableList<Map<*,*>>, context)
                linearLayoutManager = LinearLayoutManager(context)
                linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

                viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).layoutManager = linearLayoutManager
                viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).adapter = adapter

                // The channel list shows only when the row is expanded and has at least one
                // channel.
                if (((list[(position - 3)])["channel_infos"] as List<Map<*,*>>).isNotEmpty() && (list[(position - 3)])["roll"] == "1" ){
                    viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).visibility = View.VISIBLE
                }else{
                    viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).visibility = View.GONE

                }

                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(
                    ToolUtil.dip2px(context, 20.0),
                    ToolUtil.dip2px(context, 20.0),
                    ToolUtil.dip2px(context, 20.0),
                    0)

                // Each channel gets dip2px(context, 96.0) of height. For example, 3 channels get
                // three times that amount, and 0 channels give a height of 0.
                params.height= ((ToolUtil.dip2px(context, 96.0)) * ((list[(position - 3)])["channel_infos"] as List<Map<*, *>>).size)
                params.width=  ToolUtil.mScreenWidth(context).toInt() - ToolUtil.dip2px(context, 40.0)

                viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).layoutParams = params

                // The tap handler set in onCreateViewHolder reads this tag.
                viewHolder.itemView.tag = position


            }
            else -> {
                // The placeholder message depends on whether any city is subscribed. "No release
                // info" is shown when cities exist, and "no subscribed city" is shown together
                // with the subscribe button when none exist.
                if (areaList.size > 0) {

                    viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_ding).visibility = View.GONE
                    viewHolder.itemView.findViewById<ImageView>(R.id.nodata_view_img).setImageResource(R.mipmap.calendar_icon_empty_nor)
                    viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_desc).text = "暂无发售信息"

                }else{
                    viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_ding).visibility = View.VISIBLE
                    viewHolder.itemView.findViewById<ImageView>(R.id.nodata_view_img).setImageResource(R.mipmap.me_icon_tips_nor)
                    viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_desc).text = "未订阅城市"
                }

                // The subscribe button opens CityActivity. It is only visible when areaList is
                // empty.
                viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_ding).clickWithTrigger() {
                    val intent = Intent(context, CityActivity::class.java)
                    context.startActivity(intent)
                }
            }

        }

    }


    //轮播图 更新
    fun refreshBannerList(aBannerList: List<Map<String, Any>>) {
        // clear() runs before addAll, so aBannerList must be a different list object than
        // bannerList. Only position 0 is rebound.
        bannerList.clear()
        bannerList.addAll(aBannerList)
        notifyItemChanged(0)
    }

    //线城市更新
    fun refreshAdpter(channelList: List<Map<String, Any>>) {
        // List rows start at adapter position 3, so removal and insertion ranges are offset by 3;
        // an empty list stands as its one placeholder row.
        val oldSize = list.size
        list.clear()
        notifyItemRangeRemoved(3, max(1, oldSize))
        list.addAll(channelList)
        notifyItemRangeInserted(3, max(1, list.size))
    }

    /**
     * areaString is reset, so the next header bind highlights the first area and reports it
     * through onClick as if it had been chosen.
     */
    fun refreshArea(aAreaList: List<Map<*,*>>){  //地区更新
        areaString = ""  //重置
        areaList.clear()
        areaList.addAll(aAreaList)
        // The range starts at the header. The count max(2, list.size + 1) covers the header plus
        // the placeholder (2) or every list row: 5 entries give 6 rows, at positions 2 to 7.
        notifyItemRangeChanged(2,max(2,list.size+1))
    }


    /**
     * The id is handed to HttpHelps.get().put for the /user/quick_skip path. Both result callbacks
     * are empty, so the strip neither waits for the outcome nor reacts to it.
     */
    fun clearQuickSkip(idString:String) {
        val vals = hashMapOf<String, String>()
        vals["id"] = idString

        HttpHelps.get().put("/user/quick_skip", vals)
            .success {  }
            .error {  }
    }

    //修改开关状态
    fun refreshRoll(index:Int){
        // index is an adapter position. The rebound row reads "roll" from its map again, so the
        // caller changes that value before calling this.
        notifyItemChanged(index)
    }

    //热门商品更新
    fun refreshGoodsHot(aGoodsList: List<Map<String, Any>>) {
        // Hot goods are drawn inside the header row, so position 2 is the one rebound.
        goodsList.clear()
        goodsList.addAll(aGoodsList)
        notifyItemChanged(2)
    }

    //热门潮牌底部商品更新
    fun refreshTideList(aTideList: List<Map<String, Any>>) {
        // Trending brands are also drawn in the header row at position 2.
        tideList.clear()
        tideList.addAll(aTideList)
        notifyItemChanged(2)
    }

    //平移城市栏到指定位置
    fun refreshCityScrollView(scrollX:Int){
        // Requires the header holder to exist already; see cityScrollView.
        cityScrollView.scrollTo(scrollX, 0)
    }

    //刷新选中状态文字
    fun refreshAreaString(aAreaString:String){
        // Unlike a city tap, this only changes the highlight and does not call onClick.
        areaString = aAreaString
        notifyItemChanged(2)
    }

    //刷新工具栏
    fun refreshTools(tools: List<MutableMap<String, Any>>,sms: List<JsonElement>) {
        // The SMS items are replaced together with the tools, so the skip_type 8 tool picks its
        // layout from the new smsList when row 1 is rebound.
        toolList.clear()
        toolList.addAll(tools)
        smsList.clear()
        smsList.addAll(sms)
        notifyType = 2
        notifyItemChanged(1)
    }


}
