/*
 * Shows a list of chosen cart items in a recycler view and lets the user pick a date and then a
 * time to hand to its adapter. The items come either as a JSON list in the "resultArray" extra or,
 * when that extra is absent, from a JSON cart stored in preferences, filtered by the indexes in
 * the "selecteds" extra. Two overlay layouts form a two-step picker. The date step's done button
 * hides it and shows the time step, and the time step's done button formats both pickers and calls
 * refreshSkipTime on the adapter. The adapter also gets refreshPermissions on every resume.
 */
package com.example.tanhuos.ui.taobao

import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.pickerview.view.OptionsPickerView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson

class TaoBaoSkipActivity : BaseActivity() {
    private lateinit var recyclerview:RecyclerView
    private lateinit var linearLayoutManager:LinearLayoutManager

    private lateinit var adapter:TaoBaoSkipAdpter
    /**
     * Value of the "type" extra: "1" and "2" are the values that read the stored cart below, and
     * it is passed on to the adapter.
     */
    private var type:String = ""

    private var pvNoLinkOptions: OptionsPickerView<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_skip)
        setStatusBarColor()
        this.findViewById<ImageButton>(R.id.taobao_skip_back).clickWithTrigger {
            finish()
        }
        type = intent.getStringExtra("type")
        var resultArray = listOf<Map<String,Any>>()

        // Without a "resultArray" extra, items are picked from the stored cart in the order of
        // "selecteds"; for example ["2","0"] yields the cart's third entry, then its first.
        if(intent.getStringExtra("resultArray") == null){
            var resultstring:String = ""
            if(type == "1"){
                resultstring = PreferencesUtil.getString("bp_cart","[]")
            }else if(type == "2"){
                resultstring = PreferencesUtil.getString("bp_cart","[]")
            }
            val result = Gson().fromJson(resultstring, List::class.java) as MutableList<MutableMap<String,Any>>
            resultArray = mutableListOf<Map<String,Any>>()
            val selecteds = Gson().fromJson(intent.getStringExtra("selecteds"), List::class.java) as List<String>
            for(selected in selecteds){
                // Each selected entry is a string index into the cart, so it must parse as an
                // integer and lie within the cart's size.
                resultArray.add(result[selected.toInt()])
            }
        }else{
            resultArray = Gson().fromJson(intent.getStringExtra("resultArray"),List::class.java) as List<Map<String, Any>>
        }

        var pickerLayout = this.findViewById<RelativeLayout>(R.id.taobao_skip_date_picker_layout)
        val dataPicker = this.findViewById<DatePicker>(R.id.taobao_skip_date_picker)
        var timePickerLayout = this.findViewById<RelativeLayout>(R.id.taobao_skip_time_picker_layout)
        val timePicker = this.findViewById<TimePicker>(R.id.taobao_skip_time_picker)
        timePicker.setIs24HourView(true)
        var public_time = ""
        // Only strings of at least 16 characters are parsed, so positions 0 to 15 exist for the
        // substrings below.
        if (intent.getStringExtra("public_time") != null && intent.getStringExtra("public_time").length >= 16){
            // Use "/" as date separator and keep date, hour and minute, dropping any seconds
            public_time = intent.getStringExtra("public_time").replace("-","/").substring(0,16)
            // The year is read from positions 0-3, the month from 5-6, the day from 8-9, the hour
            // from 11-12 and the minute from 14-15. The month is reduced by one because DatePicker
            // months start at 0.
            dataPicker.updateDate(public_time.substring(0,4).toInt(), public_time.substring(5,7).toInt()-1, public_time.substring(8,10).toInt())
            timePicker.setCurrentHour(public_time.substring(11,13).toInt())
            timePicker.setCurrentMinute(public_time.substring(14,16).toInt())
        }
        var delay_seconds = ""
        // An empty stored "deviation_time" leaves delay_seconds as "", which is handed to the
        // adapter unchanged.
        if (PreferencesUtil.getString("deviation_time") != null && PreferencesUtil.getString("deviation_time").length > 0){
            delay_seconds = PreferencesUtil.getString("deviation_time")
        }

        // The adapter receives the initial public_time, already slash-separated and trimmed, or ""
        // when the extra was missing or shorter than 16 characters.
        adapter = TaoBaoSkipAdpter(type,public_time,delay_seconds,resultArray,this)
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview = this.findViewById(R.id.taobao_skip_recyclerview)
        recyclerview.layoutManager = linearLayoutManager
        recyclerview.adapter = adapter
        adapter.setOnItemClick(object :TaoBaoSkipAdpter.OnItemClickListener{
            override fun OnItemClick(view: View, position: Int) {
                // Only the first row opens the picker; clicks on other rows are ignored here.
                if (position == 0){
                    pickerLayout.visibility = View.VISIBLE
                }
            }
        })

        // Closing the date step, or tapping its overlay background, hides both steps without
        // updating the adapter.
        this.findViewById<TextView>(R.id.taobao_skip_date_picker_close).clickWithTrigger {
            pickerLayout.visibility = View.INVISIBLE
            timePickerLayout.visibility = View.INVISIBLE
        }
        pickerLayout.clickWithTrigger {
            pickerLayout.visibility = View.INVISIBLE
            timePickerLayout.visibility = View.INVISIBLE
        }
        // Confirming the date only moves on to the time step; the chosen date stays in dataPicker
        // until the time step is confirmed.
        this.findViewById<TextView>(R.id.taobao_skip_date_picker_done).clickWithTrigger {
            pickerLayout.visibility = View.INVISIBLE
            timePickerLayout.visibility = View.VISIBLE
        }
        // Dismissing the time step returns to the date step so the date can still be changed.
        this.findViewById<TextView>(R.id.taobao_skip_time_picker_close).clickWithTrigger {
            pickerLayout.visibility = View.VISIBLE
            timePickerLayout.visibility = View.INVISIBLE
        }
        timePickerLayout.clickWithTrigger {
            pickerLayout.visibility = View.VISIBLE
            timePickerLayout.visibility = View.INVISIBLE
        }
        // Builds "yyyy/MM/dd HH:mm" with zero-padded fields, the same layout as the initial
        // public_time. The month is increased by one because DatePicker months start at 0.
        this.findViewById<TextView>(R.id.taobao_skip_time_picker_done).clickWithTrigger {
            pickerLayout.visibility = View.INVISIBLE
            timePickerLayout.visibility = View.INVISIBLE
            val year = dataPicker.year.toString()
            val month = String.format("%02d",dataPicker.month+1)
            val day = String.format("%02d",dataPicker.dayOfMonth)
            val hour = String.format("%02d",timePicker.currentHour)
            val minute = String.format("%02d",timePicker.currentMinute)
            val public_time = year + "/" +month+"/"+day+" "+hour+":"+minute
            adapter.refreshSkipTime(public_time)
        }

        timePicker.setIs24HourView(true)
    }
    override fun onResume() {
        super.onResume()
        // The adapter re-reads permission state each time the activity resumes, not only when it
        // is first created.
        adapter.refreshPermissions()
    }
}
