/*
 * Shows one radar's history list and its description as two swipeable pages, with two tab buttons
 * above them. onCreate sets the layout, then initView builds both pages, fills the description
 * from intent extras and requests the first history page, and initEvent wires the tabs, the page
 * listener and the back button. currentPage follows the selected pager position so that tapping
 * the tab already shown does nothing. Closing the screen plays a slide-out animation.
 */
package com.example.tanhuos.ui.radar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger

class RadarPreviewActivity : BaseActivity() {
    private lateinit var pageButton1: TextView
    private lateinit var pageButton2: TextView
    private lateinit var pageView: ViewPager
    private lateinit var listView: RecyclerView
    private lateinit var titleView: TextView
    private lateinit var iconView: ImageView
    private lateinit var desView: TextView
    /**
     * The order here sets the adapter positions: index 0 is the history list and index 1 is the
     * description view.
     */
    private var pageListView: List<View> = listOf()
    private lateinit var pageAdapter : PagerAdapter
    /**
     * Starts at 0, which is the pager's first item; after that it changes in onPageSelected.
     */
    private var currentPage = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_radar_preview)
        // initView must run before initEvent, because the listeners use lateinit views that
        // initView assigns; in the other order those reads throw.
        initView()
        initEvent()
    }

    private fun initView(){
        pageButton1 = findViewById(R.id.radar_preview_page_1)
        pageButton2 = findViewById(R.id.radar_preview_page_2)
        pageView = findViewById(R.id.radar_des_page)
        // Created in code with match_parent params so the list fills its pager page.
        listView = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@RadarPreviewActivity)
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
        }
        // Inflated with no parent because the pager attaches it later in instantiateItem.
        val view = LayoutInflater.from(this).inflate(R.layout.radar_description, null)
        titleView = view.findViewById(R.id.radar_des_title)
        iconView = view.findViewById(R.id.radar_des_icon)
        desView = view.findViewById(R.id.radar_des_content)


        // First page: history list, second page: radar description
        pageListView = listOf(listView, view)
        pageAdapter = object :PagerAdapter(){
            override fun getCount(): Int {
                // Fixed at 2, which is the size of pageListView.
                return 2
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                // Each page's key object is the page view itself, so a plain equality check links
                // them.
                return view == `object`
            }

            // Reuses the views built in initView instead of creating new ones; the returned view
            // becomes the key checked by isViewFromObject.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(pageListView[position])
                return pageListView[position]
            }

        }
        pageView.adapter = pageAdapter

        // getStringExtra gives null for any extra the caller did not supply.
        val radarId = intent.getStringExtra("radar_id")
        val iconUrl = intent.getStringExtra("icon")
        val radarTitle = intent.getStringExtra("title")
        val desCt = intent.getStringExtra("content")

        titleView.text = radarTitle
        Glide.with(this).load(iconUrl).into(iconView)
        desView.text = desCt

        // Requests only page "1" of the history, and the list gets its adapter only when the call
        // succeeds, so it stays blank until then.
        Api.getRadarHistory(listOf(radarId), pageNum = "1")
            .success {
                listView.adapter = RadarPreviewListViewAdapter(this@RadarPreviewActivity, it)
            }
    }

    fun initEvent(){
        pageButton1.clickWithTrigger {
            // Setting currentItem moves the pager, and onPageSelected then restyles the tabs.
            if (currentPage!=0)
                pageView.currentItem = 0
        }

        pageButton2.clickWithTrigger {
            if (currentPage!=1)
                pageView.currentItem = 1
        }

        pageView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Fires for both swipes and tab taps, so tab styling stays in step either way: the
            // selected tab gets white text on its selected drawable and the other tab red text.
            override fun onPageSelected(position: Int) {
                currentPage = position
                if (position == 0){
                    pageButton1.setTextColor(resources.getColor(R.color.RealWhiteColor))
                    pageButton1.background = resources.getDrawable(R.drawable.radar_preview_left_selected)
                    pageButton2.setTextColor(resources.getColor(R.color.RedColor))
                    pageButton2.background = resources.getDrawable(R.drawable.radar_preview_right)
                }else{
                    pageButton1.setTextColor(resources.getColor(R.color.RedColor))
                    pageButton1.background = resources.getDrawable(R.drawable.radar_preview_left)
                    pageButton2.setTextColor(resources.getColor(R.color.RealWhiteColor))
                    pageButton2.background = resources.getDrawable(R.drawable.radar_preview_right_selected)
                }
            }

        })

        findViewById<View>(R.id.radar_preview_back).clickWithTrigger {
            finish()
        }
    }

    /**
     * The transition is set right after super.finish, so it applies to this close whether it comes
     * from the back button or another caller.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.bottom_silent, R.anim.bottom_out)
    }
}
