/*
 * Shows the user's areas as group headers and tappable tags, and saves the chosen ones when the
 * screen pauses. onCreate fetches "/user/area", flattens each group into a header entry followed
 * by its area entries, and calls loadView. loadView rebuilds every view from cityList, placing
 * each one with margins computed by hand. Tapping a tag flips "focus" on the matching entries,
 * sets isEdit and redraws. onPause reads cityList only when isEdit is set, and only a tag click
 * sets it, so the list has loaded by then.
 */
package com.example.tanhuos.ui.home

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.ToolUtil

class CityActivity : BaseActivity() {
    /**
     * Flattened list in display order. Header entries hold only "name". Area entries are read for
     * "name", "area_id" and "focus".
     */
    private lateinit var cityList: MutableList<MutableMap<String, Any>>
    private lateinit var flowLayout: RelativeLayout
    /**
     * Set by any tag click, even one that undoes an earlier click. It is never cleared, so every
     * later pause sends the selection again.
     */
    var isEdit = false

    @SuppressLint("ResourceAsColor")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city)
        findViewById<ImageButton>(R.id.city_back).clickWithTrigger{
            this@CityActivity.finish()
        }
        flowLayout = findViewById(R.id.city_view)
        HttpHelps.get().get("/user/area")
            .success { data ->
                val dataList = data as ArrayList<MutableMap<String, Any>>
                cityList = ArrayList()
                dataList.forEach {
                    cityList.add(mutableMapOf("name" to it.keys.first()))
                    cityList.addAll(it.values.first() as MutableList<MutableMap<String, Any>>)

                }
                // Appends one more single-value entry, which loadView draws as an extra header row
                // below the last tags.
                cityList.add(mutableMapOf("name" to " "))
                loadView()
            }
            .error { }
            .setLifecycle(this@CityActivity)
    }

    /**
     * Lays out the list: entries with a single value are group headers on their own row,
     * the other entries are city tags placed left to right and wrapped to a new row when
     * the estimated width (42 px per character plus padding) no longer fits.
     */
    @SuppressLint("ResourceAsColor")
    fun loadView() {
        // Clears the container first, because every tag click calls this again to redraw from
        // scratch.
        flowLayout.removeAllViews()
        // firstItem counts the entries placed so far, flowLayoutTop is the y margin of the current
        // row, and flowLayoutRight is the x margin for the next tag in that row.
        var firstItem = 0
        var flowLayoutTop = 0
        var flowLayoutRight = 0
        for (entry in cityList) {
            // Any entry with exactly one value is drawn as a header, including an area map that
            // has only one key.
            if (entry.values.size == 1) {
                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                val tv = TextView(this@CityActivity)
                tv.text = entry["name"].toString()
                tv.setLines(1)
                tv.setTextColor(resources.getColor(R.color.BlackColor))
                tv.textSize = 16F
                tv.setPadding(
                    0,
                    ToolUtil.dip2px(this@CityActivity, 7.0),
                    ToolUtil.mScreenWidth(this@CityActivity).toInt()  - ToolUtil.dip2px(this@CityActivity, 110.0),
                    ToolUtil.dip2px(this@CityActivity, 7.0)
                )
                layoutParams.leftMargin = 0
                // Header rows advance before and after placement. The first header sits at top 0
                // and its tags one step down; the next header sits two steps down and its tags
                // three.
                if (firstItem > 0) {
                    flowLayoutTop += ToolUtil.dip2px(this@CityActivity, 50.0)
                }
                layoutParams.topMargin = flowLayoutTop
                tv.layoutParams = layoutParams
                flowLayout.addView(tv, layoutParams)
                flowLayoutTop += ToolUtil.dip2px(this@CityActivity, 50.0)
                flowLayoutRight = 0
            } else {
                val tv = TextView(this@CityActivity)
                tv.text = entry["name"].toString()

                tv.setSingleLine()
                // Only an explicit false draws the grey unselected style. A missing or non-Boolean
                // focus falls through to the red selected style.
                if (entry["focus"] == false) {
                    tv.setTextColor(resources.getColor(R.color.BlackColor))
                    tv.setBackgroundResource(R.drawable.shape_grey_border_17dp)
                } else {
                    tv.setTextColor(resources.getColor(R.color.RealWhiteColor))
                    tv.setBackgroundResource(R.drawable.shape_red_17dp)
                }
                tv.textSize = 14F
                tv.setPadding(
                    ToolUtil.dip2px(this@CityActivity, 16.0),
                    ToolUtil.dip2px(this@CityActivity, 7.0),
                    ToolUtil.dip2px(this@CityActivity, 16.0),
                    ToolUtil.dip2px(this@CityActivity, 7.0)
                )
                tv.clickWithTrigger{
                    // Toggles every entry sharing this area_id, so an area that is listed more
                    // than once changes state everywhere at once.
                    cityList.forEach {
                        if (entry["area_id"] == it["area_id"]) {
                            if (it["focus"] == true) {
                                it["focus"] = false
                            } else {
                                it["focus"] = true
                            }
                        }
                    }
                    isEdit = true
                    loadView()
                }

                // Text width is estimated at 42 px per character. A tag whose estimate plus 32dp
                // reaches the screen width minus 40dp always moves down one row step.
                if (ToolUtil.dip2px(this@CityActivity, 32.0) + entry["name"].toString().length * 42 >= ToolUtil.mScreenWidth(
                        this@CityActivity
                    ) - ToolUtil.dip2px(
                        this@CityActivity,
                        40.0
                    )
                ) {
                    flowLayoutTop += ToolUtil.dip2px(this@CityActivity, 50.0)
                    flowLayoutRight = 0
                } else if (flowLayoutRight + entry["name"].toString().length * 42 + ToolUtil.dip2px(
                        this@CityActivity,
                        44.0
                    ) > ToolUtil.mScreenWidth(
                        this@CityActivity
                    ) - ToolUtil.dip2px(this@CityActivity, 40.0)
                ) {
                    flowLayoutTop += ToolUtil.dip2px(this@CityActivity, 50.0)
                    flowLayoutRight = 0
                }

                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.leftMargin = flowLayoutRight
                layoutParams.topMargin = flowLayoutTop
                tv.layoutParams = layoutParams

                flowLayout.addView(tv, layoutParams)
                // Advances x by the estimate plus 56dp. This is wider than the 44dp used in the
                // fit test, so neighbouring tags get a gap.
                flowLayoutRight += entry["name"].toString().length * 42 + ToolUtil.dip2px(
                    this@CityActivity,
                    56.0
                )
            }
            // Counts every entry, so only the very first entry skips the header's pre-advance.
            firstItem++
        }
    }

    override fun onPause() {
        super.onPause()
        if (isEdit) {
            var area_ids = ""
            cityList.forEach {
                // area_id arrives as a Double, as Gson parses untyped numbers, and is turned into
                // an Int string. Prefixing a comma and searching for ",id," skips duplicates. With
                // "3,12," already built, id 2 looks for ",2," in ",3,12," and is added, while 12
                // matches and is skipped.
                if (it["focus"] == true && !",$area_ids"
                        .contains("," + it["area_id"].let { t -> (t as Double).toInt().toString() } + ",")
                )
                    area_ids += it["area_id"].let { t -> (t as Double).toInt().toString() } + ","
            }
            if (area_ids.isNotEmpty()) {
                // Drops the trailing comma, so "3,12," becomes "3,12". When nothing is focused, an
                // empty string is sent.
                area_ids = area_ids.substring(0, area_ids.length - 1)
            }
            val params = hashMapOf<String, String>()
            params["areas"] = area_ids
            // On success posts HOME_UPDATE_CITY through EventBusUtils. Unlike the load in
            // onCreate, this request sets no lifecycle.
            HttpHelps.get().put("/user/area", params)
                .success { EventBusUtils.post(EventCode.HOME_UPDATE_CITY) }
                .error { }
        }
    }
}
