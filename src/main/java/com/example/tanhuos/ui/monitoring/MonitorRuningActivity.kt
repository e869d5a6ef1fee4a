/*
 * Loads a monitor task from the launching intent into the shared FloatBallTask singleton and saves
 * its interval and buy mode as the next defaults. It then shows the item's name, options,
 * quantity, image and config. The singleton outlives this screen, so leaving by the back button
 * keeps the task, while the stop button sets rate to 0 before finishing.
 */
package com.example.tanhuos.ui.monitoring

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson

/**
 * Shows the running monitor task from its extras and keeps it in FloatBallTask (rate in
 * milliseconds) until it is stopped, so the home tool can reopen it.
 */
class MonitorRuningActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitor_runing)
        setStatusBarColor()
        findViewById<ImageButton>(R.id.monitor_runing_back).clickWithTrigger {
            finish()
        }
        val task = FloatBallTask.instance()
        task.aType = intent.getStringExtra("type") ?: ""
        task.itemId = intent.getStringExtra("itemId") ?: ""
        // Gson parses the JSON array extra into a raw List; a missing extra parses "[]" and gives
        // an empty list.
        task.skuids = Gson().fromJson(intent.getStringExtra("skuids") ?: "[]", List::class.java)
        task.lastVids = Gson().fromJson(intent.getStringExtra("lastVids") ?: "[]", List::class.java)
        task.sum = intent.getStringExtra("sum") ?: ""
        task.info = intent.getStringExtra("info") ?: "{}"
        task.areaId = intent.getStringExtra("areaId") ?: ""
        task.isAuto = intent.getStringExtra("isAuto") ?: "0"
        task.aConfigString = intent.getStringExtra("configString") ?: ""
        // The rate extra is in seconds and may be fractional, e.g. "2.5" becomes 2500 ms and a
        // missing extra becomes 10000 ms; a non-numeric string throws.
        task.rate = ((intent.getStringExtra("rate") ?: "10").toDouble() * 1000).toLong()
        //下次监控默认使用本次的频率与购买方式
        PreferencesUtil.saveValue("monitor__interval", (task.rate / 1000.0).toString())
        PreferencesUtil.saveValue("monitor_auto", task.isAuto == "1")

        // info defaults to "{}", so missing keys print as null instead of throwing.
        val info = Gson().fromJson(task.info, Map::class.java)
        findViewById<TextView>(R.id.monitor_runing_title).text = "${info["name"]}"
        findViewById<TextView>(R.id.monitor_runing_desc).text = "${info["desc"]} x${task.sum}"
        Glide.with(this).load("${info["img"]}").into(findViewById<ImageView>(R.id.monitor_runing_img))
        findViewById<TextView>(R.id.monitor_runing_config).text =
            "${task.aConfigString} 购买:${if (task.isAuto == "1") "自动" else "手动"}"
        //停止监控
        findViewById<TextView>(R.id.monitor_runing_stop).clickWithTrigger {
            task.rate = 0
            finish()
        }
    }
}
