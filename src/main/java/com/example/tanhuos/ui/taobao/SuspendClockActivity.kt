/*
 * Shows a running clock that adds a per-source millisecond offset to the device time, lets the
 * user pick the source from a dialog, and launches a floating clock ball. onCreate wires the
 * views, builds the dialog in initBasisTimeAlter before setTimeType reads it, and starts a
 * swinging circle animation. setTimeType fetches a server time, stores the difference in
 * timeOffset, saves the choice and forwards it to ClockBallView; each text frame then renders
 * local time plus that offset. Lifecycle callbacks pause and resume the frame updates and the
 * animation, and an event message resets the start button.
 */
package com.example.tanhuos.ui.taobao

import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.example.tanhuos.R
import com.example.tanhuos.api.ResponseBody
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.TimerTextView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.rayhahah.library.core.EHttp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import kotlin.math.abs

/**
 * 悬浮时钟主界面
 */
class SuspendClockActivity : BaseActivity() {
    lateinit var dialog: DialogPlus
    private lateinit var dateFormat: SimpleDateFormat
    /**
     * Milliseconds added to System.currentTimeMillis() before display; server time minus local
     * time at fetch, or 0 for "local".
     */
    private var timeOffset = 0L
    /**
     * Restores the last saved source, defaulting to "local" on first launch.
     */
    private var mType = PreferencesUtil.getString("CLOCK_TYPE", "local")
    private lateinit var timeTypeView: TextView
    private lateinit var timeTextView: TimerTextView
    /**
     * Local time of the previous frame, used to detect a jump in the device clock.
     */
    private var preTime = System.currentTimeMillis()
    private lateinit var anim: ValueAnimator
    private lateinit var circleView: View


    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suspend_clock)

        timeTypeView = findViewById(R.id.time_type_view)
        timeTextView = findViewById(R.id.time_text_view)

        circleView = findViewById(R.id.circle_view)
        dateFormat = SimpleDateFormat("HH:mm:ss")
        // Fixed UTC+8 zone, so the clock reads the same whatever zone the device is set to.
        dateFormat.timeZone = TimeZone.getTimeZone("GMT+8:00")

        timeTextView.setFrameListener {
            val time = System.currentTimeMillis()
            // A gap over 50 seconds between frames means the device clock was changed or frames
            // stopped for a while, so the offset is fetched again for the current source.
            if (abs(time - preTime) > 50 * 1000) {
                setTimeType(mType)
            }
            preTime = time
            // Example: formatTime ending in 12345 ms gives 345 ms in the second, 345 / 100 = 3,
            // shown as ".3" after HH:mm:ss.
            val formatTime = time + timeOffset
            timeTextView.text =
                "${dateFormat.format(Date(formatTime))}.${(formatTime % 1000 / 100).toInt()}"
        }

        timeTextView.setStartAnimation(true)

        timeTypeView.clickWithTrigger {
            dialog.show()
        }

        findViewById<View>(R.id.start_button).clickWithTrigger {
            // Without overlay permission the settings page for this package is opened, and the
            // ball is not shown on this press.
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                startActivityForResult(intent, 1)
            } else {
               // Uses applicationContext because the floating view is a singleton that outlives
               // this activity; the dimmed button marks it as showing.
               ClockBallView.getInstance(applicationContext).showFloatView()
                findViewById<View>(R.id.start_button).alpha = 0.6f
            }
        }

        // Must run before setTimeType, which reads the lateinit dialog.
        initBasisTimeAlter()
        startAnimation()
        setTimeType(mType)
    }

    /**
     * Network sources update timeOffset only when the response arrives, while the type is saved
     * and forwarded right away; an unknown type changes nothing but is still saved.
     */
    fun setTimeType(type: String) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        when (type) {
            "jd" -> {
                EHttp {
                    setBaseUrl("https://a.jd.com//ajax/queryServerData.html?userid=123")
                    setSrc("/")
                }.go<ResponseBody>(success = { response: ResponseBody ->
                    val result = Gson().fromJson(response.data, JsonObject::class.java)
                    timeOffset = if (result.has("serverTime")) {
                        // Example: server 1_000_500, local 1_000_000 gives an offset of 500, so
                        // the clock runs half a second ahead of the device.
                        result.get("serverTime").asLong - System.currentTimeMillis()
                    } else {
                        // A response without the field falls back to the plain device time.
                        0
                    }
                    timeTypeView.text = "京东时间"
                })
            }
            "taobao" -> {
                EHttp {
                    setBaseUrl("https://a.jd.com//ajax/queryServerData.html?userid=123")
                    setSrc("/")
                }.go<ResponseBody>(success = { response: ResponseBody ->
                    val result = Gson().fromJson(response.data, JsonObject::class.java)
                    timeOffset = if (result.has("serverTime")) {
                        result.get("serverTime").asLong - System.currentTimeMillis()
                    } else {
                        0
                    }
                    timeTypeView.text = "淘宝时间"
                })
            }

            "beijing" -> {
                EHttp {
                    setBaseUrl("https://f.m.suning.com/api/ct.do")
                    setSrc("")
                }.go<ResponseBody>(success = { response: ResponseBody ->
                    val result = Gson().fromJson(response.data, JsonObject::class.java)
                    timeOffset = if (result.has("currentTime")) {
                        result.get("currentTime").asLong - System.currentTimeMillis()
                    } else {
                        0
                    }
                    timeTypeView.text = "北京时间"
                })
            }
            "local" -> {
                timeOffset = 0
                timeTypeView.text = "本机时间"
            }
        }
        PreferencesUtil.saveValue("CLOCK_TYPE", type)
        mType = type
        ClockBallView.getInstance(applicationContext).setTimeType(type)
    }

    private fun initBasisTimeAlter() {
        val itemView = LayoutInflater.from(this).inflate(R.layout.suspend_time_pop, null, false)
        dialog = DialogPlus.newDialog(this)
            .setContentHolder(ViewHolder(itemView))
            .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
            .setContentBackgroundResource(R.color.transparent)
            .create()
        // The taobao and jd rows post a membership tip instead of calling setTimeType, so only
        // beijing and local can be chosen here.
        itemView.findViewById<View>(R.id.taobao_item).clickWithTrigger(TaobaoItemClick(this, itemView))
        itemView.findViewById<View>(R.id.taobao_text).clickWithTrigger(TaobaoTextClick(this, itemView))

        itemView.findViewById<View>(R.id.jd_item).clickWithTrigger(JdItemClick(this, itemView))
        itemView.findViewById<View>(R.id.jd_text).clickWithTrigger(JdTextClick(this, itemView))

        itemView.findViewById<View>(R.id.beijing_item).clickWithTrigger { setTimeType("beijing") }
        itemView.findViewById<View>(R.id.beijing_text).clickWithTrigger { setTimeType("beijing") }
        itemView.findViewById<View>(R.id.local_item).clickWithTrigger { setTimeType("local") }
        itemView.findViewById<View>(R.id.local_text).clickWithTrigger { setTimeType("local") }

    }

    private fun startAnimation() {
        anim = ValueAnimator.ofFloat(0f, 1f)
        // The evaluator sets circleView.rotation itself as a side effect; the returned value is
        // only the animator's value.
        anim.setEvaluator(object : TypeEvaluator<Any> {
            var acceleration: Float
            override fun evaluate(fraction: Float, startValue: Any?, endValue: Any?): Double {
                //时间 x = 1 / 2，路程a * (x^2 / 2)
                var rotation =
                    if (fraction < 0.5) {
                        // With t = fraction / 0.5, this is 40·t² + 5·t, rising from 0 to 45 as t
                        // goes 0 to 1.
                        acceleration * 0.5 * (fraction / 0.5) * (fraction / 0.5) + 5f * (fraction / 0.5)
                    } else {
                        // Mirrors the first half around 45, so the value runs from 45 at fraction
                        // 0.5 to 90 at fraction 1 with no jump at the midpoint.
                        45f * 2 - (acceleration * 0.5 * ((1f - fraction) / 0.5) * ((1f - fraction) / 0.5) + 5f * ((1f - fraction) / 0.5))
                    }
                // Maps 0..90 onto 45..-45 degrees, e.g. fraction 0.25 gives 12.5 and then 32.5;
                // REVERSE then swings the circle back.
                rotation = 45 - rotation
                circleView.rotation = rotation.toFloat()
                return rotation
            }

            init {
                // 加速度 a = 2 * s / t^2
                acceleration = 2 * 40f / 1f
            }
        })
        anim.duration = 1000
        anim.repeatMode = ValueAnimator.REVERSE
        anim.repeatCount = ValueAnimator.INFINITE
        anim.interpolator
        anim.start()
    }

    override fun onRestart() {
        super.onRestart()
        // Undoes the pauses made in onStop.
        anim.resume()
        timeTextView.setStartAnimation(true)
    }

    override fun onStop() {
        super.onStop()
        timeTextView.setStartAnimation(false)
        anim.pause()
    }

    override fun onDestroy() {
        // Cancelled before super so the evaluator stops touching circleView once the activity is
        // torn down.
        anim.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the button dim state, since the ball may have been closed while this activity
        // was in the background.
        if(ClockBallView.getInstance(this).isShow){
            findViewById<View>(R.id.start_button).alpha = 0.6f
        }else{
            findViewById<View>(R.id.start_button).alpha = 1f
        }

    }

    override fun onMessage(msg: EventMessage) {
        if (msg.code == EventCode.HIDE_CLOCK) {
            // The ball was hidden elsewhere, so the start button is shown as available again.
            findViewById<View>(R.id.start_button).alpha = 1f
        }
    }

    override fun isRegisteredEventBus(): Boolean {
        // Opts this activity into the event bus that feeds onMessage.
        return true
    }

}

/**
 * Click handler for the taobao row; posting to itemView runs the tip after the current click
 * handling, and activity is exposed for the runnable.
 */
internal class TaobaoItemClick(val activity: SuspendClockActivity, private val itemView: View) : (View) -> Unit {
    override fun invoke(view: View) {
        itemView.post(TaobaoItemTipRunnable(this))
    }
}

internal class TaobaoTextClick(val activity: SuspendClockActivity, private val itemView: View) : (View) -> Unit {
    override fun invoke(view: View) {
        itemView.post(TaobaoTextTipRunnable(this))
    }
}

internal class JdItemClick(val activity: SuspendClockActivity, private val itemView: View) : (View) -> Unit {
    override fun invoke(view: View) {
        itemView.post(JdItemTipRunnable(this))
    }
}

internal class JdTextClick(val activity: SuspendClockActivity, private val itemView: View) : (View) -> Unit {
    override fun invoke(view: View) {
        itemView.post(JdTextTipRunnable(this))
    }
}
