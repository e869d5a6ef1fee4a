/*
 * Builds the home screen as one RecyclerView driven by HomeAdpter, filled by separate HTTP
 * requests for banners, tools, upcoming goods, the tide publish plan, followed cities and per-city
 * channels, plus a pinned strip of city tabs that shows over the list once the user scrolls far
 * enough. onCreateView wires the views and listeners and then starts every load at once. Each
 * successful response goes to a matching adapter refresh method, and pull-to-refresh runs the
 * loads again after random delays. The city state lives in areaList, areaAllList, areaId and
 * cityChannelList: getFocusCity fills the lists and picks areaId, getCityChannelList then loads
 * channels and on its first run calls location to move the device's city to the front. loadTopView
 * reads areaList, so it must run only after getFocusCity has set it.
 */
package com.example.tanhuos.ui.home

import android.app.ActionBar
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.banni.BanniClassifyActivity
import com.example.tanhuos.ui.calendar.CalendarActivity
import com.example.tanhuos.ui.monitoring.FloatBallTask
import com.example.tanhuos.ui.monitoring.MonitorRuningActivity
import com.example.tanhuos.ui.monitoring.MonitoringInputActivity
import com.example.tanhuos.ui.sms.SmsActivity
import com.example.tanhuos.ui.taobao.SuspendClockActivity
import com.example.tanhuos.ui.taobao.TaoBaoInputActivity
import com.example.tanhuos.ui.taobao.TaoBaoSkipInputActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.elderix.kotlin_1.HomeAdpter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import java.util.Calendar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every list the screen holds is a list of maps from field name to Any, read by key and cast at
 * each use, so a missing key or a changed type in a response fails at the cast.
 */
class HomeFragment : BaseFragment() {

    private lateinit var homeViewModel: HomeViewModel
    /**
     * The inflated view is kept so the tab click handlers built in loadTopView can find
     * home_top_city_view later.
     */
    private lateinit var root: View

    /**
     * Collects up to six upcoming goods across recursive getHotGoodsList calls. It is cleared only
     * before a pull-to-refresh reload, because each call appends to it.
     */
    private var hotArray = mutableListOf<MutableMap<String, Any>>()

    /**
     * Followed cities in tab order, with the first one as the default. getFocusCity sets it and
     * location reorders it. It must be set before loadTopView or location runs.
     */
    private lateinit var areaList: MutableList<MutableMap<String, Any>>

    /**
     * Every area from /user/area, followed or not, kept once per area_id. location searches it
     * when the device's city is not already among the followed ones.
     */
    private lateinit var areaAllList: MutableList<MutableMap<String, Any>>

    /**
     * The selected area's id, cut at the first dot, so a value whose text is 12.0 is stored as
     * "12". Empty means nothing is selected yet, and loadTopView then chooses the first tab.
     */
    private var areaId = ""

    /**
     * Channels for areaId. Each entry has a roll flag of "0" or "1" that the fallback item-click
     * branch toggles, indexed by adapter position minus 3.
     */
    private lateinit var cityChannelList: MutableList<MutableMap<String, Any>>

    lateinit var home_recyclerview_refresn_header: SmartRefreshLayout

    lateinit var adapter: HomeAdpter

    /**
     * The running sum of scroll deltas since the view was created, used as the list's offset from
     * the top for the title swap.
     */
    private var scrollDy = 0

    private lateinit var home_recyclerview: RecyclerView

    private lateinit var linearLayoutManager: LinearLayoutManager

    private lateinit var topLinearLayout: LinearLayout

    /**
     * Stays true until the first channel list arrives, so getCityChannelList calls location once.
     * Pull-to-refresh sets it back to true so the city can be located again.
     */
    private var isFristLoadCity = true

    override fun isRegisteredEventBus(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        homeViewModel =
            ViewModelProviders.of(this).get(HomeViewModel::class.java)
        root = inflater.inflate(R.layout.fragment_home, container, false)
        val home_title = root.findViewById<TextView>(R.id.home_title)
        val home_center_title = root.findViewById<TextView>(R.id.home_center_title)
        val home_top_city_view = root.findViewById<LinearLayout>(R.id.home_top_city_view)
        val home_top_city_scrollview = root.findViewById<CityScrollView>(R.id.home_top_city_scrollview)
        val home_top_add_city = root.findViewById<TextView>(R.id.home_top_add_city)

        topLinearLayout = root.findViewById(R.id.home_top_city_linerlayout)

        // The adapter starts with six empty lists that the refresh calls fill in later. activity!!
        // throws if the fragment is not attached.
        adapter = HomeAdpter(
            mutableListOf(), mutableListOf(), mutableListOf(),mutableListOf(),mutableListOf(),mutableListOf()
            ,activity!!
        )

        linearLayoutManager = LinearLayoutManager(getContext())
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)

        home_recyclerview = root.findViewById(R.id.home_recyclerview)
        home_recyclerview.layoutManager = linearLayoutManager
        home_recyclerview.adapter = adapter
        home_recyclerview.isFocusableInTouchMode = false
        home_recyclerview.isFocusable = false
        home_recyclerview.setHasFixedSize(true)
        home_recyclerview.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // dy is positive when scrolling down and negative when scrolling up. For example,
                // 50 px down and then 20 px up leaves scrollDy at 30.
                scrollDy += dy

                // Above 30 dp of offset the left title hides and the centred title shows. Below it
                // the two swap back.
                if (scrollDy > ToolUtil.dip2px(getContext()!!,30.00)){
                    home_title.visibility = View.INVISIBLE
                    home_center_title.visibility = View.VISIBLE

                }else{

                    home_title.visibility = View.VISIBLE
                    home_center_title.visibility = View.INVISIBLE

                }
                val postion = linearLayoutManager.findFirstVisibleItemPosition()
                val firstVisibleTop = linearLayoutManager.findViewByPosition(postion)?.top

                // The pinned city strip changes only while adapter item 2 is the first visible
                // row. It shows once that row's top is more than 608 dp above the list top and
                // hides otherwise. At any other first position the strip keeps its last
                // visibility.
                if (postion == 2&&firstVisibleTop != null){
                    if (firstVisibleTop < ToolUtil.dip2px(getContext()!!,-608.00)){
                        home_top_city_view.visibility = View.VISIBLE
                    }else{
                        home_top_city_view.visibility = View.GONE
                    }
                }

            }
        })

        // The adapter reports every click through this one callback. The first non-empty argument,
        // checked in order area_id, skipType, area_add, goods_code, goods_more, brandInfo,
        // allBrand, picks the action. With all of them empty, the click toggles a channel's roll
        // flag.
        adapter.setOnItemClick(object : HomeAdpter.OnItemClickListener {
            override fun OnItemClick(view: View, position: Int, area_id:String,area_add:String,
                                     goods_code: String,goods_more:String,brandInfo:Map<String,Any>,allBrand:String,skipType:Int) {
                // A city picked inside the list hides the pinned strip, becomes the selection, and
                // reloads both the channels and the tabs.
                if (area_id.length > 0){
                    home_top_city_view.visibility = View.GONE
                    areaId = area_id
                    getCityChannelList()
                    loadTopView()
                }else if (skipType > 0){
                 // skipType picks which tool screen opens. Any value not listed shows a toast
                 // asking the user to update the app.
                 when (skipType){
                     11 ->{//淘宝

                         val intent = Intent(activity, TaoBaoInputActivity::class.java)
                         startActivityForResult(intent, 1)

                     }
                     12 ->{
                         val intent = Intent(activity, TaoBaoSkipInputActivity::class.java)
                         startActivityForResult(intent, 1)

                     }
                     13 ->{
                         startActivity(Intent(activity, BanniClassifyActivity::class.java))

                     }

                     14 ->{
                         // A positive rate on the FloatBallTask singleton sends its stored state
                         // to MonitorRuningActivity, with the lists as JSON and the rate divided
                         // by 1000, so 2500 is passed as "2.5". Otherwise the monitoring input
                         // screen opens.
                         if (FloatBallTask.instance().rate > 0){
                             val intent = Intent(activity, MonitorRuningActivity::class.java)
                             intent.putExtra("type",FloatBallTask.instance().aType)
                             intent.putExtra("itemId",FloatBallTask.instance().itemId)
                             intent.putExtra("skuids",Gson().toJson(FloatBallTask.instance().skuids))
                             intent.putExtra("lastVids" , Gson().toJson(FloatBallTask.instance().lastVids))
                             intent.putExtra("sum",FloatBallTask.instance().sum)
                             intent.putExtra("info",FloatBallTask.instance().info)
                             intent.putExtra("rate",(FloatBallTask.instance().rate / 1000.0).toString())
                             intent.putExtra("areaId", FloatBallTask.instance().areaId)
                             intent.putExtra("isAuto",FloatBallTask.instance().isAuto)
                             intent.putExtra("configString",FloatBallTask.instance().aConfigString)
                             intent.putExtra("ballLaunch","1")
                             startActivityForResult(intent, 1)

                         }else{
                             startActivity(Intent(activity, MonitoringInputActivity::class.java))

                         }

                     }
                    8 ->{
                         val intent = Intent(activity, SmsActivity::class.java)
                         startActivityForResult(intent, 1)

                     }
                     else ->{
                         var message = "请更新更新至最新版本app"
                         ToolUtil.makeToast(getContext()!!,message).show()
                     }
                 }
                }else if (area_add.length > 0){
                    val intent = Intent(activity, CityActivity::class.java)
                    startActivityForResult(intent, 1)
                }else if (goods_code.length > 0){
                    val intent = Intent(activity, GoodsDetailActivity::class.java)
                    intent.putExtra("goods_code",goods_code)
                    startActivityForResult(intent, 1)
                }else if (goods_more.length > 0){//发售时间
                    startActivity(Intent(activity, CalendarActivity::class.java))
                }else if (brandInfo.keys.size > 0){
                    val intent = Intent(activity, BrandWeekActivity::class.java)
                    intent.putExtra("brandInfo",Gson().toJson(brandInfo))
                    startActivityForResult(intent, 1)

                }else if (allBrand.length > 0){
                    val intent = Intent(activity, AllBrandActivity::class.java)
                    startActivityForResult(intent, 1)
                }else{
                    // The adapter position minus 3 is used as the index into cityChannelList, so
                    // position 5 flips channel 2 between "0" and "1". Then refreshRoll redraws
                    // that row.
                    if (cityChannelList[position - 3]["roll"] == "1"){
                        cityChannelList[position - 3]["roll"] = "0"
                    }else{
                        cityChannelList[position - 3]["roll"] = "1"
                    }
                    adapter.refreshRoll(position)
                }
            }
        })
        
        // When the city strip inside the list scrolls, the pinned strip scrolls to the same x,
        // which keeps the two strips in step.
        adapter.setCityScroll(object : HomeAdpter.OnScrollListener{
            override fun OnScroll(x: Int) {
                home_top_city_scrollview.scrollTo(x,0)
            }
        })

        // The other direction: the pinned strip's scrollX is pushed back into the list's strip
        // whenever the pinned strip scrolls.
        home_top_city_scrollview.setOnScrollListener(object : CityScrollView.OnScrollListener{
            override fun onScroll(scrollY: Int) {
                adapter.refreshCityScrollView(home_top_city_scrollview.scrollX)
            }
        })
        home_top_add_city.clickWithTrigger() {
            val intent = Intent(activity, CityActivity::class.java)
            startActivityForResult(intent, 1)
        }

        // These loads run side by side. Only getFocusCity starts further loads, leading to
        // getCityChannelList and then location.
        getBanner()
        getTools()
        // Calendar.MONTH counts from 0, so 1 is added; March gives 2 + 1, which is "3".
        val c = Calendar.getInstance()
        val year =   c.get(Calendar.YEAR).toString()
        val month =   (c.get(Calendar.MONTH) + 1).toString()
        getHotGoodsList(year,month)
        getTidePublishPlan()
        getFocusCity()

        home_recyclerview_refresn_header = root.findViewById(R.id.home_recyclerview_refresn_header)
        home_recyclerview_refresn_header.setRefreshHeader(ClassicsHeader(getContext()));

        // Each reload waits a whole number of seconds from 1 to 4, picked at random per call. Only
        // getBanner calls finishRefresh, so the spinner stops when the banner request ends,
        // whatever state the other requests are in.
        home_recyclerview_refresn_header.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The refresh reuses the year and month captured when the view was created, not
                // the current date.
                Handler().postDelayed({
                    getBanner()
                }, (1..4).random() * 1000L)
                Handler().postDelayed({
                    getTools()
                }, (1..4).random() * 1000L)
                Handler().postDelayed({
                    // hotArray is emptied first because getHotGoodsList appends to it instead of
                    // replacing it.
                    hotArray.clear()
                    getHotGoodsList(year,month)
                }, (1..4).random() * 1000L)
                Handler().postDelayed({
                    getTidePublishPlan()
                }, (1..4).random() * 1000L)
                Handler().postDelayed({
                    // Setting this back to true makes the channel load after the refresh run
                    // location again.
                    isFristLoadCity = true
                    getFocusCity()
                }, (1..4).random() * 1000L)

            }
        })

        // Tapping the clock button hides the tip for good by saving clock_show as false, then
        // opens SuspendClockActivity.
        root.findViewById<View>(R.id.suspend_clock_btn).clickWithTrigger {

            root.findViewById<View>(R.id.clock_tip).visibility = View.GONE
            PreferencesUtil.saveValue("clock_show",false)
            startActivity(Intent(getContext(),SuspendClockActivity::class.java))
        }

        // The tip shows by default when clock_show has never been saved.
        if (PreferencesUtil.getBoolean("clock_show", true)){
            root.findViewById<View>(R.id.clock_tip).visibility = View.VISIBLE
        }

        return root
    }

    /**
     * Uses ToolUtil.getAddress and matches the address's city by substring, so a city field
     * "Shenzhen City" matches an area named "Shenzhen". A matching followed area moves to index 0.
     * Otherwise the first match in areaAllList is inserted at index 0 without being followed. With
     * a null address nothing is reordered, but the first area is still selected.
     */
    fun location(){
        ToolUtil.getAddress {
            if (it != null){

                var isHave = false
                for (area in areaList){
                    if (it.city.contains(area["name"].toString())){
                        isHave = true
                        // The loop breaks right after remove and add, so it never goes on
                        // iterating the list it has changed.
                        areaList.remove(area)
                        areaList.add(0,area)
                        break
                    }
                }

                if (!isHave){
                    for (area in areaAllList){
                        if (it.city.contains(area["name"].toString())){
                            areaList.add(0,area)
                            break
                        }
                    }
                }

            }

            // isFristLoadCity is already false by now, so this channel reload does not call
            // location again. With an empty areaList, areaId and the channels stay as they were.
            if (areaList.size > 0){
                areaId = areaList.first()["area_id"].toString().split(".").first()

                getCityChannelList()
                loadTopView()
            }

            adapter.refreshArea(areaList)
        }

    }

    /**
     * Loads the home_banner entries. When txIsDev reports true, entries whose JSON value has
     * app_link "channel" are dropped. Success and failure both end the pull-to-refresh spinner.
     */
    fun getBanner() {
        ToolUtil.txIsDev {isDev ->
            HttpHelps.get()
                .get(
                    "/user/customize",
                    hashMapOf("key" to "home_banner")
                )
                .success {
                    var list = it as MutableList<MutableMap<String, Any>>
                    if (isDev){
                        list = list.filter {
                            (Gson().fromJson(
                                it["value"] as String,
                                Map::class.java
                            ) as MutableMap<String, Any>)["app_link"] as String != "channel"
                        }.toMutableList()
                    }
                    adapter.refreshBannerList(list)
                    home_recyclerview_refresn_header.finishRefresh()
                }
                .error {
                    home_recyclerview_refresn_header.finishRefresh()
                }
        }

    }

    fun getTools(){
        // The defaults show at once. isLoad makes only the second of the two responses (sms and
        // quick_skip) apply the list, so the tools are redrawn once with both results. The first
        // one to finish only stores its data; a failed sms request counts as finished.
        var isLoad = false
        var sms = listOf<JsonElement>()
        var tools = mutableListOf<MutableMap<String,Any>>(
            mutableMapOf("name" to "自助监控" , "img_url" to "http://static.assets.example/system/monitoring.png", "skip_type" to 14.00,"icon" to ""),
            mutableMapOf("name" to "闪结链接" , "img_url" to "http://static.assets.example/system/home_bp.png", "skip_type" to 11.00,"icon" to ""),
            mutableMapOf("name" to "定时跳转" , "img_url" to "http://static.assets.example/system/home_skip2.png", "skip_type" to 12.00,"icon" to "")
        )
        setTools(tools,sms)

        HttpHelps.get()
            .getJsonObject("/user/draw_sms")
            .success {
                // The elements of the response's data array are copied into a new list before sms
                // is replaced.
                var smss = mutableListOf<JsonElement>()
                for (value in it.get("data").asJsonArray) {
                    smss.add(value)
                }
                sms = smss

                if (isLoad){
                    setTools(tools,sms)
                }

                isLoad = true

            }
            .error {
                if (isLoad){
                    setTools(tools,sms)
                }
                isLoad = true
            }

        // When huaweiIsDev reports true, tools with skip_type 13 are removed. skip_type arrives as
        // a Double, hence the comparison with 13.00.
        ToolUtil.huaweiIsDev {isDev ->
            HttpHelps.get()
                .get("/user/quick_skip")
                .success {
                    if (isDev){
                        tools = (it as MutableMap<String,Any>)["data"] as MutableList<MutableMap<String, Any>>
                        tools = tools.filter {
                            it["skip_type"] as Double != 13.00
                        }.toMutableList()
                    }else{
                        tools = (it as MutableMap<String,Any>)["data"] as MutableList<MutableMap<String, Any>>
                    }


                    if (isLoad){
                        setTools(tools,sms)
                    }
                    isLoad = true
                }
                .error {
                    // A failed quick_skip request applies the default tools with whatever sms data
                    // is present at that moment, and does not read or set isLoad.
                    setTools(tools,sms)
                }
                .setLifecycle(this)
        }

    }

    /**
     * The single place where the tool list and the sms list reach the adapter together.
     */
    private fun setTools(tools:List<MutableMap<String,Any>>,sms:List<JsonElement>){
        adapter.refreshTools(tools,sms)
    }

    /**
     * Fills hotArray with up to six goods, starting at year/month and moving forward one month per
     * call. Each response is a list of single-entry maps from a date key to that day's goods. Each
     * good is copied and given public_time set to its date key. Only the current month filters by
     * day; later months take every day.
     */
    fun getHotGoodsList(year:String,month:String){
        HttpHelps.get()
            .get(
                "/calendar/list",
                hashMapOf("year" to year,"month" to month)

            )
            .success {

                val c = Calendar.getInstance()
                val year_cur =   c.get(Calendar.YEAR).toString()
                val month_cur =   (c.get(Calendar.MONTH) + 1).toString()
                val today = c.get(Calendar.DAY_OF_MONTH)

                var year_array:MutableList<MutableMap<String, Any>>
                year_array = it as MutableList<MutableMap<String, Any>>
                if (year == year_cur&&month == month_cur){
                    for (i in 0..(year_array.size - 1)){
                        val date_string = year_array[i].keys.first()
                        // Characters 8 and 9 of the key are read as the day of the month, which
                        // relies on a yyyy-MM-dd key.
                        val time_day = date_string.substring(8,10).toInt()
                        // Days before today are skipped. With today the 10th, a key ending in 09
                        // is ignored and one ending in 10 is kept.
                        if (time_day >= today){

                            val array = year_array[i].values.first() as MutableList<MutableMap<String, Any>>
                            for (item in array){
                                val new_item = mutableMapOf<String, Any>()
                                new_item.putAll(item)
                                new_item["public_time"] = year_array[i].keys.first()
                                hotArray.add(new_item)
                                // This break only leaves the goods of one day. The check below
                                // also leaves the day loop, so no more than six are ever
                                // collected.
                                if (hotArray.size >= 6){
                                    break
                                }
                            }
                        }

                        if (hotArray.size >= 6){
                            break
                        }


                    }
                }else{
                    for (i in 0..(year_array.size - 1)){
                        val array = year_array[i].values.first() as MutableList<MutableMap<String, Any>>
                        for (item in array){
                            val new_item = mutableMapOf<String, Any>()
                            new_item.putAll(item)
                            new_item["public_time"] = year_array[i].keys.first()
                            hotArray.add(new_item)
                            if (hotArray.size >= 6){
                                break
                            }
                        }
                        if (hotArray.size >= 6){
                            break
                        }
                    }
                }


                // Under six items, the next month is fetched; after month 12 comes month 1 of the
                // next year. A month with no days, or a failed request, stops the search and shows
                // what was found.
                if (hotArray.size < 6&&year_array.size != 0) {
                    if (month.toInt() == 12){
                        getHotGoodsList((year.toInt() + 1).toString(),"1")
                    }else{
                        getHotGoodsList(year,(month.toInt() + 1).toString())
                    }


                }else{

                    adapter.refreshGoodsHot(hotArray)
                }



            }
            .error {
                // On failure, goods found in earlier months are still shown. With none found, the
                // adapter keeps its previous data.
                if (hotArray.size > 0) {
                    adapter.refreshGoodsHot(hotArray)
                }
            }
            .setLifecycle(this)
    }

    //获取频道列表
    fun getCityChannelList(){
        // Each channel is copied into a new map whose roll starts at "0". Because putAll runs
        // afterwards, a roll value in the response overrides that default.
        HttpHelps.get()
            .get(
                "/calendar/cityChannels",
                hashMapOf("area_id" to areaId)
            )
            .success {

                var  array: MutableList<MutableMap<String, Any>> = mutableListOf()
                for (item in it as MutableList<MutableMap<String, Any>>){
                    val channel:MutableMap<String, Any> = mutableMapOf("roll" to "0")
                    channel.putAll(item)
                    array.add(channel)
                }
                cityChannelList = array
                adapter.refreshAdpter(array)


                // Only the first channel load after creation or refresh looks up the device's
                // location.
                if (isFristLoadCity){
                    isFristLoadCity = false
                    location()

                }

            }
            .error {

            }
            .setLifecycle(this)
    }

    //获取潮汐发售计划
    fun getTidePublishPlan(){
        // Failures are ignored, so the adapter keeps its previous tide data.
        HttpHelps.get()
            .get(
                "/calendar/tide_publish_plan"
            )
            .success {
                adapter.refreshTideList((it as MutableMap<String, Any>)["tide_publish_plan"] as MutableList<MutableMap<String, Any>>)
            }
            .error {

            }
            .setLifecycle(this)
    }

    //获取关注城市
    fun getFocusCity(){
        // The response is a list of groups, each a single-entry map whose value is a list of
        // areas. Areas with focus true go into the followed list once per area_id, and every area
        // goes into areaAllList once per area_id.
        HttpHelps.get()
            .get(
                "/user/area"
            )
            .success {
                val array: MutableList<MutableMap<String, Any>> = mutableListOf()
                areaAllList = mutableListOf()
                (it as MutableList<MutableMap<String, Any>>).forEach { map ->
                    val groupAreas = map.values.first() as List<MutableMap<String, Any>>
                    groupAreas.forEach{item ->
                        if (item["focus"] == true){
                            var isAdd = false
                            array.forEach { itm ->
                                if (itm["area_id"] == item["area_id"]){
                                    isAdd = true
                                }
                            }
                            if (!isAdd){
                                array.add(item)
                            }

                        }

                        var is_all_add = false
                        areaAllList.forEach { itm ->
                            if (itm["area_id"] == item["area_id"]){
                                is_all_add = true
                            }
                        }
                        if (!is_all_add){
                            areaAllList.add(item)
                        }
                    }


                }

                areaList = array

                if (areaList.size > 0){
                    // This overwrites any earlier selection, so both a refresh and a
                    // HOME_UPDATE_CITY event return to the first followed area.
                    areaId = areaList.first()["area_id"].toString().split(".").first()

                    getCityChannelList()
                    loadTopView()
                } else {
                    // With no followed cities the tabs are cleared and the adapter gets an empty
                    // channel list.
                    loadTopView()
                    adapter.refreshAdpter(mutableListOf())
                }

                adapter.refreshArea(array)


            }
            .error {

            }
            .setLifecycle(this)
    }


    /**
     * Rebuilds the pinned tabs from areaList. Each tab is a vertical layout holding the city name
     * and a red underline, which is visible only for the selected areaId. With an empty areaList
     * the strip is left empty.
     */
    fun loadTopView(){

        topLinearLayout.removeAllViews()

        if (areaList.size > 0){
            val total_params = LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT)

            val text_params = LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ToolUtil.dip2px(activity!!,42.00))
            val see_params = LinearLayout.LayoutParams(ToolUtil.dip2px(activity!!,28.00), ActionBar.LayoutParams.WRAP_CONTENT)

            for (item:MutableMap<String, Any> in areaList){
                val lin = LinearLayout(getContext())
                lin.orientation = LinearLayout.VERTICAL
                lin.layoutParams = total_params

                val city = TextView(getContext())
                city.layoutParams = text_params

                city.text = item["name"].toString()
                city.textSize = 14.00f

                lin.addView(city)

                val see_red = TextView(getContext())
                see_red.layoutParams = see_params
                see_red.setBackgroundResource(R.drawable.shape_red_line_2dp)
                see_red.visibility = View.INVISIBLE

                lin.addView(see_red)

                // If nothing is selected yet, the first area becomes the selection, so its tab is
                // the one highlighted.
                if (areaId.length == 0){
                    areaId = areaList.first()["area_id"].toString().split(".").first()
                }
                if (item["area_id"].toString().split(".").first() == areaId){

                    see_red.visibility = View.VISIBLE
                    city.setTextColor(resources.getColor(R.color.BlackColor))
                    city.setTextAppearance(getContext(),R.style.BoldText)

                }else{

                    see_red.visibility = View.INVISIBLE
                    city.setTextColor(resources.getColor(R.color.GraryTooHeavyColor))
                    city.setTextAppearance(getContext(),R.style.NormalText)

                }

                // This compares by name, so any tab sharing the first tab's name also gets the
                // left-aligned layout with no left padding. Other tabs are centred with 16 dp on
                // each side.
                if (item["name"] == areaList.first()["name"]){
                    lin.gravity = Gravity.LEFT
                    val toperPading = ToolUtil.dip2px(activity!!,12.00)
                    city.setPadding(0,toperPading,ToolUtil.dip2px(activity!!,16.00),0)
                }else{
                    lin.gravity = Gravity.CENTER_HORIZONTAL
                    val pading = ToolUtil.dip2px(activity!!,16.00)
                    val toperPading = ToolUtil.dip2px(activity!!,12.00)
                    city.setPadding(pading,toperPading,ToolUtil.dip2px(activity!!,16.00),0)
                }

                // Tapping a tab hides the pinned strip, selects that area, passes its name to the
                // adapter, rebuilds the tabs so the highlight moves, and reloads the channels.
                city.clickWithTrigger {

                    root.findViewById<LinearLayout>(R.id.home_top_city_view).visibility = View.GONE
                    areaId = item["area_id"].toString().split(".").first()
                    adapter.refreshAreaString(item["name"].toString())
                    loadTopView()
                    getCityChannelList()
                }

                topLinearLayout.addView(lin,total_params)

            }
        }


    }

    /**
     * Runs on the main thread. HOME_UPDATE_CITY clears the selection and reloads the followed
     * cities, which selects the first one again and reloads the channels. Other codes go only to
     * the base class.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessage(event: EventMessage) {

        super.onMessage(event)

        when (event.code) {
            EventCode.HOME_UPDATE_CITY -> {
                areaId = ""
                getFocusCity()
            }
        }
    }
}
