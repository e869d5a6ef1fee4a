/*
 * Shows a year of calendar entries as twelve ViewPager pages, one per month, with a horizontal
 * strip of month labels above that follows the pager. Each page is created by the pager adapter
 * and holds an expandable list whose data is fetched for the chosen year, month, selected brand
 * ids and hot flag. Holders of created pages are kept in showPageView so refreshData can reload
 * them when the year, brand or hot filter changes. A click on a month label sets
 * pageView.currentItem, and the pager's listener then calls selectMonth to restyle and scroll the
 * strip.
 */
package com.example.tanhuos.ui.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Scroller
import android.widget.TextView

import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.internal.LinkedTreeMap
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

class CalendarActivity : BaseActivity() {
    /**
     * Year picker, built once in initYearDialog with three options: previous, current and next
     * year.
     */
    var pvNoLinkOptions: OptionsPickerView<String>? = null
    /**
     * One entry per month label child, in layout order, so index i matches pager page i.
     */
    private var allMonths = ArrayList<MonthsViews>()
    /**
     * Index of the highlighted month. It starts at 0, so a first call of selectMonth(0) returns
     * without applying any styling.
     */
    private var preSelectMonth = 0
    /**
     * Kept as a string and compared by text against the current year in getListData.
     */
    private var year = Calendar.getInstance().get(Calendar.YEAR).toString()

    //    品牌
    private var brandIds = ArrayList<String>()

    //    筛选只显示最热
    private var isHot = false

    private var mScroller: Scroller? = null
    private lateinit var brandDialog: DialogPlus

    private lateinit var monthsScrollView: ScrollerScrollView
    private lateinit var monthsLineView: View
    private lateinit var monthsListView: LinearLayout
    private lateinit var yearButton: Button
    private lateinit var hotButton: ImageView
    private lateinit var pageView: ViewPager
    /**
     * Keyed by page position 0..11. Entries are added in instantiateItem and read by refreshData.
     */
    private var showPageView = HashMap<Int, PageViewHold>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)
        mScroller = Scroller(this)
        yearButton = findViewById(R.id.calendar_year_btn)
        hotButton = findViewById(R.id.calendar_filter_hot)
        yearButton.text = year
        yearButton.clickWithTrigger {
            pvNoLinkOptions?.show()
        }
        hotButton.clickWithTrigger {
            // Toggling flips the tint between red and grey and reloads every stored page with the
            // new flag.
            isHot = !isHot
            if (isHot) {
                hotButton.imageTintList = resources.getColorStateList(R.color.RedColor)
            } else {
                hotButton.imageTintList = resources.getColorStateList(R.color.GraryMiddleColor)
            }
            refreshData()
        }
        findViewById<View>(R.id.calendar_back).clickWithTrigger {
            finish()
        }
        // initMonthViews must run before initPageView, because the pager listener indexes
        // allMonths through selectMonth.
        initMonthViews()
        initPageView()
        initYearDialog()
        // The brand list loads asynchronously. Only its success calls initBrand, so the brand
        // button has no click action until then.
        HttpHelps.get().get("/calendar/brand_list")
            .success {
                initBrand(it as ArrayList<LinkedTreeMap<String, String>>)
            }
    }


    /**
     * 初始化月份视图
     */
    private fun initMonthViews() {
        monthsScrollView = findViewById(R.id.calendar_months_scroll_view)
        monthsListView = findViewById(R.id.calendar_months_all)
        monthsLineView = findViewById(R.id.calendar_months_line)
        // Each child must be a RelativeLayout wrapping a LinearLayout whose child 0 is the value
        // text and child 1 is the month label; any other shape throws ClassCastException. The tag
        // stores the index so a click can switch the pager to that page.
        for ((i, v) in monthsListView.children.withIndex()) {
            val m = MonthsViews()
            m.layout = (v as RelativeLayout).getChildAt(0) as LinearLayout
            m.textMonth = m.layout.getChildAt(1) as TextView
            m.textValue = m.layout.getChildAt(0) as TextView
            allMonths.add(m)
            v.tag = i
            v.clickWithTrigger {
                pageView.currentItem = it.tag as Int
            }
        }
    }


    /**
     * 月份选中样式
     */
    private fun selectMonth(m: Int) {
        // Re-selecting the highlighted month does nothing.
        if (m == preSelectMonth) return
        if (preSelectMonth != -1) {
            allMonths[preSelectMonth].textMonth.setTextColor(
                resources.getColor(
                    R.color.GraryTooHeavyColor
                )
            )
            // The old month goes back to 14sp with 10dp bottom padding; the new one below gets
            // 28sp and 15dp.
            allMonths[preSelectMonth].textValue.textSize = 14f
            allMonths[preSelectMonth].textValue.setTextColor(resources.getColor(R.color.GraryTooHeavyColor))
            allMonths[preSelectMonth].layout.setPadding(
                0,
                0,
                0,
                ToolUtil.dip2px(this, 10.0)
            )
        }
        allMonths[m].textMonth.setTextColor((resources.getColor(R.color.BlackColor)))
        allMonths[m].textValue.textSize = 28f
        allMonths[m].textValue.setTextColor((resources.getColor(R.color.BlackColor)))
        allMonths[m].layout.setPadding(0, 0, 0, ToolUtil.dip2px(this, 15.0))
        // Every month cell is assumed to be 58dp wide. With 174px cells and a 1080px strip, m=6
        // gives max(0, 1044-453)=591, which centres the cell. m=11 gives 1461, which is clamped to
        // 2088-1080=1008 so the strip stops at its right edge.
        val move = ToolUtil.dip2px(this, 58.0)
        val offsetX = max(0, move * m - (monthsScrollView.width - move) / 2)
        val maxOffsetX = move * 12 - monthsScrollView.width
        monthsScrollView.scrollToAmination(min(maxOffsetX, offsetX), 0)
        preSelectMonth = m
    }

    private fun getListData(month: String, hold: PageViewHold) {
        // Resets the page before the request: hides the no-data view, starts the loading animation
        // and hides the pinned header until data arrives.
        hold.noView.visibility = View.GONE
        hold.loadingView.visibility = View.VISIBLE
        val startAnimation = AnimationUtils.loadAnimation(this, R.anim.no_view_alpha)
        hold.loadingView.startAnimation(startAnimation)
        hold.lisView.hidePinnedHeaderView()
        Api.getCalendarData(year, month, brandIds, isHot)
            .success {
                hold.loadingView.clearAnimation()
                hold.loadingView.visibility = View.GONE
                (hold.lisView.expandableListAdapter as CalendarAdapter).setData(it)
//                单月展开
                val menuListCount: Int = hold.lisView.expandableListAdapter.groupCount
                // Expands every group. Group clicks are consumed in instantiateItem, so the groups
                // stay expanded.
                for (i in 0 until menuListCount) {
                    hold.lisView.expandGroup(i)
                }
                // Each result item is a map whose first key is a date string; the characters from
                // index 8 on are parsed as the day of the month, and the size of the first value
                // is that day's entry count.
                if (it.size > 0) {
                    hold.lisView.showPinnedHeaderView()
                    val currentDate = Calendar.getInstance()
                    val currentDay: Int = currentDate.get(Calendar.DATE)
                    // month is unpadded, e.g. "3" for March, matching both position+1 and
                    // Calendar.MONTH+1. Auto-scrolling happens only on the page for today's month.
                    if (year == currentDate.get(Calendar.YEAR).toString() && month == (currentDate.get(
                            Calendar.MONTH
                        ) + 1).toString()
                    ) {
                        // Computes the flat list position of the first day not before today: each
                        // earlier day adds one group row plus its children. Example: days 3 (2
                        // entries) and 10 (1 entry) with today the 12th give 1+2+1+1=5.
                        var itemIndex = 0
                        for (item in it) {
                            val day = item.keys.first().substring(8).toInt()
                            if (day < currentDay) {
                                itemIndex += 1
                                itemIndex += item.values.first().size
                            }
                        }
                        hold.lisView.smoothScrollToPositionFromTop(itemIndex, 0, 100)
                    }

                } else {
                    // An empty result shows the no-data view instead of the list.
                    hold.noView.visibility = View.VISIBLE
                }
            }
    }

    /**
     * 月份滑动视图
     *
     * 12,与月份对应
     */
    private fun initPageView() {
        pageView = findViewById(R.id.calendar_page)
        pageView.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                // The page key object is the inflated view itself, as returned by instantiateItem.
                return view === `object`
            }

            override fun getCount(): Int {
                return 12
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Inflated with no parent, then added to the container below. Each instantiation
                // fetches data for month position+1 and replaces any stored holder for that
                // position.
                val view = layoutInflater.inflate(
                    R.layout.calendar_expend_view,
                    null
                )
                val hold = PageViewHold(view)
                val adapter = CalendarAdapter(this@CalendarActivity)
                hold.lisView.setAdapter(adapter)
                container.addView(hold.view)
                // 不能折叠
                hold.lisView.setOnGroupClickListener(ExpandableListView.OnGroupClickListener { _, _, _, _ -> true })
                getListData((position + 1).toString(), hold)
                showPageView[position] = hold
                return hold.view
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                // Only removes the view; the holder stays in showPageView.
                container.removeView(`object` as View)
            }
        }

        pageView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Moves the indicator line with the swipe. Halfway from page 2 to page 3 puts it
                // at 2.5 cell widths.
                if (positionOffset < 1) {
                    monthsLineView.translationX =
                        (position + positionOffset) * ToolUtil.dip2px(
                            this@CalendarActivity,
                            58.0
                        )
                }
            }

            override fun onPageSelected(position: Int) {
                selectMonth(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // Posted so it runs after layout. Calendar.MONTH is zero-based, so it equals the page
        // index of the current month.
        pageView.post {
            pageView.currentItem = Calendar.getInstance().get(Calendar.MONTH)
        }
    }

    private fun initYearDialog() {
        if (pvNoLinkOptions == null) {
            // options1 is the picker index 0..2, mapped to current year -1..+1, e.g. index 0 gives
            // last year.
            pvNoLinkOptions = OptionsPickerBuilder(this,
                OnOptionsSelectListener { options1: Int, _: Int, _: Int, _: View? ->
                    val y = (Calendar.getInstance()
                        .get(Calendar.YEAR) + options1 - 1).toString()
                    if (y != year) {
                        year = y
                        yearButton.text = year
                        var pageIndex =
                            0 //                    选中当前年，切回当前时间月份，其他年回到1月
                        // Index 1 is the current year, so the pager returns to today's month; any
                        // other year opens January.
                        if (options1 == 1) {
                            pageIndex = Calendar.getInstance().get(Calendar.MONTH)
                        }
                        // Every created page, the one shown and its neighbours, reloads for the new year.
                        refreshData()
                        // year is already updated, so pages the pager creates for this move also
                        // load the new year.
                        pageView.currentItem = pageIndex
                    }
                }).setLayoutRes(
                R.layout.calendar_year_view
            ) { v: View? ->
                // 完成
                val tv_finish =
                    v!!.findViewById<TextView>(R.id.tv_finish)
                val iv_cancel =
                    v.findViewById<TextView>(R.id.iv_cancel)
                // returnData delivers the picked index to the select listener above before the
                // dialog closes. Cancel only closes it.
                tv_finish.clickWithTrigger {
                    pvNoLinkOptions?.returnData()
                    pvNoLinkOptions?.dismiss()
                }
                iv_cancel.clickWithTrigger {
                    pvNoLinkOptions?.dismiss()
                }
            }.build<String>()
            // The three year options are fixed relative to the year at the time the picker is
            // built.
            val mCurrentYear = Calendar.getInstance().get(Calendar.YEAR)
            pvNoLinkOptions?.setNPicker(
                listOf(
                    (mCurrentYear - 1).toString(),
                    mCurrentYear.toString(),
                    (mCurrentYear + 1).toString()
                ), emptyList(), emptyList()
            )
        }
        // Preselects the middle option, the current year, on every call.
        pvNoLinkOptions?.setSelectOptions(1)
    }

    /**
     * Reloads each stored page for its month (key+1) with the current year, brands and hot flag.
     */
    private fun refreshData() {
        for ((key, value) in showPageView) {
            getListData((key + 1).toString(), value)
        }
    }

    /**
     * Receives the brand list response and hands it to the adapter.
     */
    private fun initBrand(it: ArrayList<LinkedTreeMap<String, String>>) {
        val contentView = LayoutInflater.from(this)
            .inflate(R.layout.calendar_brand_pop, null, false)
        val brandListView = contentView.findViewById<RecyclerView>(R.id.calendar_brand_list)
        brandListView.layoutManager = LinearLayoutManager(this)
        val submitBtn = contentView.findViewById<Button>(R.id.calendar_brand_submit)
        brandDialog = DialogPlus.newDialog(this)
            .setContentHolder(ViewHolder(contentView))
            .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
            .setContentBackgroundResource(R.color.transparent)
            .create()
        val adapter = CalendarBrandAdapter(this, it)
        brandListView.adapter = adapter
        // The brand button is wired only here, after the brand list has loaded.
        findViewById<View>(R.id.calendar_brand_btn).clickWithTrigger {
            brandDialog.show()
        }
        submitBtn.clickWithTrigger {
            brandDialog.dismiss()
            // Takes the adapter's current selection, then reloads all stored pages with it.
            brandIds = adapter.selectBrand
            refreshData()
        }

    }


    /**
     * Views of one month label, filled in by initMonthViews: textValue is the layout's first
     * child, textMonth its second.
     */
    inner class MonthsViews {
        lateinit var textValue: TextView
        lateinit var textMonth: TextView
        lateinit var layout: LinearLayout
    }

    /**
     * Views of one pager page; view and mView refer to the same inflated root.
     */
    inner class PageViewHold(val mView: View) {
        val view: View = mView
        val lisView: CalendarListView = mView.findViewById(R.id.calendar_page_item)
        val noView: View = mView.findViewById(R.id.calendar_no_data)
        val loadingView: View = mView.findViewById(R.id.calendar_loading)
    }
}
