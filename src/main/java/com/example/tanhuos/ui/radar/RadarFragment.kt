/*
 * Shows a paged list of radar items for the selected channels, with pull-to-refresh and load-more
 * on a SmartRefreshLayout. Channel choices arrive as EventBus messages in onMessage, which set
 * radarIds and radarName and then call autoRefresh. The refresh listener resets pageNum to "1" and
 * calls getListData, which hands off to loadRadarData. After each successful page, loadRadarData
 * advances pageNum, so load-more always asks for the next page. isRefresh records whether the last
 * load came back empty on page one or failed, and onHiddenChanged reads it to decide whether to
 * reload.
 */
package com.example.tanhuos.ui.radar

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.tanhuos.MainActivity
import com.example.tanhuos.MainApplication
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.api.model.RadarListItem
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.channel.ChannelActivity
import com.example.tanhuos.ui.user.MembersActivity
import com.example.tanhuos.ui.view.WindowPopup
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RadarFragment : BaseFragment() {

    companion object {
        fun newInstance() = RadarFragment()
    }

    private lateinit var refreshVIew: SmartRefreshLayout
    private var isRefresh = false
    private lateinit var viewModel: RadarViewModel
    private lateinit var listAdpater: RadarListViewAdapter
    private lateinit var listView: RecyclerView
    private lateinit var radarTipView: TextView
    private lateinit var radarTipIconView: ImageView
    private lateinit var radarNameView: TextView
    /**
     * Holds the tip panel that showTipView fills in; its visibility is also set directly by
     * loadRadarData and onMessage.
     */
    private lateinit var radar_not_register: LinearLayout
    private lateinit var radarTipButton: Button
    /**
     * The same list instance is handed to RadarListViewAdapter in onCreateView.
     */
    private var listData = arrayListOf<RadarListItem>()
    private val listForm = hashMapOf<String, String>()
    private var shieldPopWindow: WindowPopup? = null
    /**
     * Running total of vertical scroll deltas from onScrolled; it is compared against the 44.0
     * threshold there.
     */
    private var scrollY: Int = 0

    /**
     * Channel ids sent with every history request; it is replaced or rebuilt only in onMessage.
     */
    private var radarIds = arrayListOf<String>()
    private var radarName = "全部频道"
    /**
     * Kept as a string and parsed with toInt only to advance it, so it must always hold a decimal
     * integer.
     */
    var pageNum = "1"
    private lateinit var radarNoTip: View
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.radar_home, container, false)
        listView = root.findViewById(R.id.radar_list)
        refreshVIew = root.findViewById(R.id.radar_refresh)
        refreshVIew.setRefreshHeader(ClassicsHeader(context))
        refreshVIew.setRefreshFooter(ClassicsFooter(context))
        listView.layoutManager = LinearLayoutManager(context)
        // context!! throws if the fragment is not attached at this point.
        listAdpater = RadarListViewAdapter(context!!, listData)
        listView.adapter = listAdpater
        radarNameView = root.findViewById(R.id.radar_name)
        radar_not_register = root.findViewById(R.id.radar_not_register)
        radarTipView = root.findViewById(R.id.radar_tip)
        radarTipIconView = root.findViewById(R.id.radar_tip_icon)
        radarTipButton = root.findViewById(R.id.radar_register_button)
        radarTipButton.clickWithTrigger {
            context?.apply {
                startActivity(Intent( this, ChannelActivity::class.java))
            }
        }
        // The cast assumes the host activity is MainActivity; any other host throws
        // ClassCastException.
        root.findViewById<ImageButton>(R.id.radar_menu_button).clickWithTrigger {
            (activity as MainActivity).mDrawer?.openDrawer(Gravity.END)
        }

        refreshVIew.setOnRefreshListener {
            // Reload from the first page after a random delay of 0 to 3 seconds
            Handler().postDelayed({
                pageNum = "1"
                getListData()
            }, (0..3).random() * 1000L)
        }
        refreshVIew.setOnLoadMoreListener {
            getListData(true)
        }
        // On a successful shield request, the explanation popup is shown only while the stored
        // "shield_first" flag is still true (the default); saving false afterwards means it
        // appears once.
        listAdpater.setShieldListener { id, kol_status ->
            HttpHelps.get()
                .post(
                    "/radar/shield",
                    hashMapOf("product_id" to id)
                )
                .success {
                    if (PreferencesUtil.getBoolean("shield_first", true)) {
                        ToolUtil.showPopView(
                            activity!!, R.mipmap.rader_icon_massge_nor, "此鞋款已被屏蔽，不再显示此商品\n我的-设置-已屏蔽商品，即可取消屏蔽", "知道啦"
                        )
                        PreferencesUtil.saveValue("shield_first", false)
                    }
                }
                .setLifecycle(this)
        }
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Each onScrolled call adds dy. For example, a scroll down of 30 followed by one
                // of 20 gives 50, and that total is then compared with ToolUtil.dip2px(…, 44.0).
                scrollY += dy
                // A status is posted on every scroll event: true while above the threshold, false
                // otherwise.
                if (scrollY > ToolUtil.dip2px(
                        MainApplication.instance(),
                        44.0
                    )
                ) {
                    EventBusUtils.post(EventCode.RADAR_SCROLL_STATUS, true)
                } else {
                    EventBusUtils.post(EventCode.RADAR_SCROLL_STATUS, false)
                }
            }
        })
        // onCreateView starts no list request itself; the first load comes from onMessage calling
        // autoRefresh when a CHANGE_RADAR_CHANNEL message arrives.
        EventBusUtils.post(EventCode.CHANNEL_LIST_CHANGE)
        radarNoTip = root.findViewById(R.id.radar_no_member_tip)
        Api.getUserInfo().success {
            // The renewal tip is shown only when the current level is exactly 0.0 and the stored
            // "user_old_lever" value is above 0; onResume hides it again once "user_level" is
            // above 0.
            if (it.level == 0.0 && PreferencesUtil.getFloat("user_old_lever") > 0f) {
                radarNoTip.visibility = View.VISIBLE
            }
        }
        root.findViewById<View>(R.id.radar_no_member_tip_close).clickWithTrigger {
            radarNoTip.visibility = View.GONE
        }
        root.findViewById<View>(R.id.radar_no_member_tip_pay).clickWithTrigger {
            startActivity(Intent(activity, MembersActivity::class.java))
        }
        return root
    }

    /**
     * The button (which opens ChannelActivity) is hidden unless showButton is passed as true, and
     * the panel is always made visible.
     */
    private fun showTipView(msg: String, icon: Int, showButton: Boolean = false) {
        radarTipView.text = msg
        radarTipIconView.setImageDrawable(resources.getDrawable(icon))
        if (showButton) {
            radarTipButton.visibility = View.VISIBLE
        } else {
            radarTipButton.visibility = View.GONE
        }
        radar_not_register.visibility = View.VISIBLE
    }

    private fun getListData(isMore: Boolean = false) {
        // Only a first-page load jumps the list back to the top; load-more leaves the scroll
        // position alone.
        if (!isMore) {
            listView.scrollToPosition(0)
        }
        loadRadarData(isMore)
    }

    private fun loadRadarData(isLoadMore: Boolean = false) {
        // The request and its callbacks use whatever radarIds and pageNum hold when the call is
        // made.
        Api.getRadarHistory(radarIds, pageNum).success {
            isRefresh = false
            // The adapter receives the page number the request used, because pageNum is only
            // advanced further down.
            listAdpater.setData(it, pageNum)
            // An empty first page shows the tip panel and sets isRefresh, so onHiddenChanged will
            // retry. Any non-empty result, or an empty later page, hides the panel.
            if (pageNum == "1" && it.size == 0) {
                isRefresh = true
                showTipView("技能冷却中，稍后再试试", R.mipmap.rader_icon_tips3_nor, false)
            } else {
                radar_not_register.visibility = View.GONE
            }
            // Fewer than 10 items on any page after the first turns load-more off for this layout;
            // a first page turns it back on.
            if (pageNum != "1" && it.size < 10) {
                refreshVIew.setEnableLoadMore(false);
            } else if (pageNum == "1") {
                refreshVIew.setEnableLoadMore(true)
            }
            // For example, "3" becomes "4" after a successful page, whether or not the page was
            // short.
            pageNum = (pageNum.toInt() + 1).toString()
            if (isLoadMore) {
                // Ten items is the full-page size checked here. For example, a load-more page of 7
                // finishes with no more data, and a refresh that returns 7 marks the footer the
                // same way.
                if (it.size < 10) {
                    refreshVIew.finishLoadMoreWithNoMoreData();
                } else {
                    refreshVIew.finishLoadMore()
                }
            } else {
                if (it.size < 10) {
                    refreshVIew.finishRefreshWithNoMoreData()
                } else {
                    refreshVIew.finishRefresh()
                }
            }
        }.error {
            // Whichever gesture started the load is finished as failed, so the header or footer
            // stops spinning; pageNum is not advanced, so a retry asks for the same page.
            if (isLoadMore) {
                refreshVIew.finishLoadMore(false)
            } else {
                refreshVIew.finishRefresh(false)
            }
            isRefresh = true
            // Code 1 selects the connection tip; every other error code shows the same tip as an
            // empty first page.
            if (it.code == 1) {
                showTipView("似乎已断开与互联网的连接", R.mipmap.rader_icon_tipsnew_nor, false)
            } else {
                showTipView("技能冷却中，稍后再试试", R.mipmap.rader_icon_tips3_nor, false)
            }
        }.setLifecycle(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(RadarViewModel::class.java)
    }

    /**
     * Reloads from page one only when the fragment becomes hidden and the last load was empty or
     * failed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden && isRefresh) {
            pageNum = "1"
            getListData()
        }
    }

    override fun onResume() {
        super.onResume()
        if (PreferencesUtil.getFloat("user_level") > 0f) {
            radarNoTip.visibility = View.GONE
        }
    }

    override fun isRegisteredEventBus(): Boolean {
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessage(event: EventMessage) {
        if (event.code == EventCode.CHANGE_RADAR_CHANNEL) {
            // Each inner list holds a channel id at index 0 and, when present, a name at index 1.
            val data = event.data as ArrayList<ArrayList<String>>
            // A first entry with more than one element is treated as a single named channel. For
            // example, [["12","A"]] gives radarIds ["12"] and the name "A". Otherwise every
            // entry's id is collected: [["12"],["34"]] gives ["12","34"] under the all-channels
            // name.
            if (data.size != 0 && data[0].size != 1) {
                listAdpater.setAll(false)
                radarName = data[0][1]
                radarIds = arrayListOf(data[0][0])
                refreshVIew.autoRefresh()
            } else {
                radarIds.clear()
                for (item in data) {
                    radarIds.add(item[0])
                }
                radarName = "全部频道"
                listAdpater.setAll(true)
                // An empty selection, including empty data, shows the subscribe tip with its
                // button and clears the adapter instead of refreshing.
                if (radarIds.size == 0) {
                    radar_not_register.visibility = View.VISIBLE
                    showTipView(
                        "暂未订阅频道",
                        R.mipmap.rader_icon_tips2_nor,
                        true
                    )
                    pageNum = "1"
                    listAdpater.setData(arrayListOf<RadarListItem>(), pageNum)
                } else {
                    radar_not_register.visibility = View.GONE
                    refreshVIew.autoRefresh()
                }
            }
            radarNameView.text = radarName
        }
        // This check is separate from the one above, so one handler serves both event codes.
        if (event.code == EventCode.RADAR_LIST_SCROOL_TOP) {
            listView.smoothScrollToPosition(0)
        }
    }
}
