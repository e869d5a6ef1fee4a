/*
 * Shows a draggable floating clock in an overlay window; the displayed time is the device clock
 * plus an offset taken from a remote server. getInstance keeps one shared instance, and init
 * builds the window parameters, the touch handling and the per-frame rendering. showFloatView and
 * hideFloatView toggle visibility and the timer animation. The frame listener reads timeOffset and
 * preTime on every tick, while setTimeType rewrites timeOffset from network callbacks. Every
 * method that touches the window checks wm first, because wm is null when the view could not be
 * attached.
 */
package com.example.tanhuos.ui.taobao

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.ResponseBody
import com.example.tanhuos.ui.view.TimerTextView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.rayhahah.library.core.EHttp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * The instance owns one inflated view and one params object; every position change edits params
 * and is then pushed with wm.updateViewLayout.
 */
public class ClockBallView constructor(private val context : Context) {
    private var view: View = LayoutInflater.from(context).inflate(R.layout.clock_float_ball,null)
    private var mType  = "local"
    companion object {
        var floatView : ClockBallView? = null
        /**
         * Later calls return the first instance and ignore their own context, unless its window
         * could not be added (e.g. before overlay permission was granted): then it is built again.
         */
        fun getInstance(context: Context): ClockBallView {
            if(floatView == null || floatView!!.wm == null)
                floatView = ClockBallView(context)
            return floatView!!
        }
    }
    private var wm: WindowManager? = null
    private var height: Int = 0
    /**
     * This is the screen width minus the ball's 180dp width in pixels, so it is the largest x that
     * keeps the ball fully on screen and serves as the right snap position.
     */
    private var width: Int = 0
    public var isShow = false
    /**
     * Milliseconds added to the device clock before display; it is 0 for the "local" type.
     */
    private var timeOffset = 0L
    /**
     * Holds the time of the previous frame, so a large jump between frames can be detected.
     */
    private var preTime = System.currentTimeMillis()
    private var timeTextView : TextView
    private var timerTextView : TimerTextView
    private var dateFormat = SimpleDateFormat("HH:mm:ss")
    public var params: WindowManager.LayoutParams
    private  var closeView : View
    /**
     * Hides the close button two seconds after a tap; each new tap cancels the pending hide first
     * and restarts the delay.
     */
    private var concalTimer : Handler? = Handler()
    private val rectView = view.findViewById<View>(R.id.rect_view)
    var runnablerefreshStatus = Runnable {
            closeView.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless the view is attached and visible; it then stops the animation, which
     * also stops the time updates, and posts HIDE_CLOCK so listeners elsewhere can react.
     */
    fun hideFloatView() {
        if (wm != null
            && view.isShown()
        ) {
            view?.visibility = View.GONE
            timerTextView.setStartAnimation(false)
            isShow = false
            EventBusUtils.post(EventCode.HIDE_CLOCK)
        }
    }

    /**
     * Calls setTimeType again with the current type, so the offset is fetched fresh each time the
     * clock is shown.
     */
    fun showFloatView() {
        if (wm != null
            && !view.isShown()
        ) {
            view?.visibility = View.VISIBLE
            timerTextView.setStartAnimation(true)
            setTimeType(mType)
            isShow = true
        }
    }


    public fun updateViewLayout() {

        if (wm != null
        ) {

            // These are fixed pixel coordinates that do not depend on the screen size.
            params.y= 720
            params.x = 480
            wm!!.updateViewLayout(view, params)
        }
    }

    /**
     * For the remote types, timeOffset changes only when the callback arrives, so the old offset
     * stays on screen until then. An unknown type leaves the offset unchanged but is still stored.
     */
    public fun setTimeType(type: String) {
        when (type) {
            "local" -> {
                timeOffset = 0
            }
            "jd" -> {
               EHttp{
                   baseUrl = "https://a.jd.com//ajax/queryServerData.html?userid=123"
                   src = "/"
               }.go<ResponseBody>({ data ->
                   var jo = Gson().fromJson(data.data, JsonObject::class.java)
                   // If serverTime is 1,000,500 and the device reads 1,000,000, the offset is 500
                   // and the clock runs half a second ahead; a reply without the key resets the
                   // offset to 0.
                   timeOffset =  if(jo.has("serverTime")){
                       jo.get("serverTime").asLong -  System.currentTimeMillis()
                   }else 0L
               })
            }
            "beijing" -> {
                EHttp{
                    baseUrl = "https://f.m.suning.com/api/ct.do"
                    src = ""
                }.go<ResponseBody>({ data ->
                    var jo = Gson().fromJson(data.data, JsonObject::class.java)
                    timeOffset =  if(jo.has("currentTime")){
                        jo.get("currentTime").asLong -  System.currentTimeMillis()
                    }else 0L
                })

            }
            "taobao" -> {
                EHttp{
                    baseUrl = "https://a.jd.com//ajax/queryServerData.html?userid=123"
                    src = "/"
                }.go<ResponseBody>({ data ->
                    var jo = Gson().fromJson(data.data, JsonObject::class.java)
                   timeOffset =   if(jo.has("serverTime")){
                       jo.get("serverTime").asLong -  System.currentTimeMillis()
                   }else 0L
                })

            }
        }
        // The type is stored right away, before any request finishes, so the frame listener's
        // resync uses the new type.
        mType = type
    }
    init {

        closeView = view.findViewById<View>(R.id.close_clock)
        // The offset corrects the instant, and this setting fixes the wall-clock zone used to
        // format it, whatever the device's zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"))
        wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        timeTextView =view.findViewById(R.id.time_text_view)
        timerTextView = view.findViewById(R.id.timer_text_view)
        height = wm!!.defaultDisplay.height - ToolUtil.dip2px(context,93.0)
        width = wm!!.defaultDisplay.width - ToolUtil.dip2px(context,180.0)
        params = WindowManager.LayoutParams()
        // 设置window type
        params.type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION
        // 设置Window flag
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        params.format = PixelFormat.TRANSLUCENT
        // TYPE_APPLICATION_OVERLAY only exists from API 26; older releases get TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }
        // 设置悬浮窗的长得宽
        params.width = ToolUtil.dip2px(context,180.0)
        params.height = ToolUtil.dip2px(context,93.0)


        // With top-left gravity, params.x and params.y are pixel distances from the top-left
        // corner.
        params.gravity = Gravity.LEFT or Gravity.TOP
        val screenWidth = context.getResources().getDisplayMetrics().widthPixels
        val screenHeight = context.getResources().getDisplayMetrics().heightPixels
        // The ball starts a quarter of the way down the screen, against the right edge.
        params.y = screenHeight / 4
        params.x = width

        // The view stays hidden until showFloatView is called.
        view.setVisibility(View.GONE)

        view!!.setOnTouchListener(object : View.OnTouchListener {
            internal var lastX: Float = 0.toFloat()
            internal var lastY: Float = 0.toFloat()
            internal var oldOffsetX: Int = 0
            internal var oldOffsetY: Int = 0
            internal var tag: Int = 0


            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val action = event.getAction()
                val x = event.x
                val y = event.y
                // A tag of 0 means no drag has been recorded yet, so the start position is
                // captured for ACTION_UP to measure the total movement.
                if (tag == 0) {
                    oldOffsetX = params.x // 偏移量
                    oldOffsetY = params.y // 偏移量
                }
                if (action == MotionEvent.ACTION_DOWN) {
                    lastX = x
                    lastY = y

                    rectView.setVisibility(View.GONE)

                } else if (action == MotionEvent.ACTION_MOVE) {
                    // The finger's offset from its down point is divided by 3 and added on each
                    // move event; for example, 30 px right adds 10 px per event.
                    params.x += ((x - lastX) / 3).toInt()
                    params.y += ((y - lastY) / 3).toInt()


                    tag = 1
                    wm!!.updateViewLayout(view, params)
                } else if (action == MotionEvent.ACTION_UP) {

                    rectView.setVisibility(View.VISIBLE)

                    val newOffsetX = params.x    // 偏移量
                    val newOffsetY = params.y  //偏移量

                    // Total movement of at most 20 px on both axes counts as a tap, which shows
                    // the close button rather than snapping.
                    if (Math.abs(oldOffsetX - newOffsetX) <= 20 && Math.abs(oldOffsetY - newOffsetY) <= 20) {
                        closeView.setVisibility(View.VISIBLE)
                        if (concalTimer != null) {
                            concalTimer?.removeCallbacks(runnablerefreshStatus)
                        }
                        concalTimer?.postDelayed(runnablerefreshStatus, 2000)
                    } else {
                        // The ball snaps to the nearer side. On the left, rectView shifts 170dp to
                        // the left.
                        if (params.x < width / 2) {
                            params?.x = 0
                            rectView.setTranslationX(ToolUtil.dip2px(context,-170.0).toFloat())
                        } else {
                            params!!.x = width

                            rectView.setTranslationX(0f)
                        }
                        wm!!.updateViewLayout(view, params)


                        // Resetting the tag lets the next gesture record a fresh start position.
                        tag = 0
                    }
                }

                // The listener consumes every touch event, so the view's own click handling never
                // sees them.
                return true
            }
        })
        timerTextView.setFrameListener {
            val currentTime = System.currentTimeMillis()
            // A gap of more than 50 seconds between frames, such as after a pause or a change to
            // the device clock, triggers a new offset fetch.
            if (Math.abs(currentTime - preTime) > 50000) { // 复位
                setTimeType(mType)
            }
            preTime = currentTime
            val dateTime =currentTime + timeOffset
            timeTextView.setText(dateFormat!!.format(Date(dateTime))+".")
            // This is the tenths-of-a-second digit: for dateTime 12,345,678, 678 / 100 gives 6.
            val text = (dateTime % 1000 / 100).toInt()
            timerTextView.setText(text.toString())
        }
        closeView.clickWithTrigger {
            hideFloatView()
        }
        try {
            // The overlay window types need the overlay permission, so addView can throw here.
            wm!!.addView(view, params)

        } catch (e: Exception) {
            // A failed addView leaves the view unattached; clearing wm keeps showFloatView from
            // marking it shown, and getInstance builds the clock again.
            Log.i("fdsfd",e.message.toString())
            wm = null
        }

    }
}
