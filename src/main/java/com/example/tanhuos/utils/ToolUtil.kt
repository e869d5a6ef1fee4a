/*
 * Collects helpers used across screens: dp and screen metrics, toasts, a one-button pop-up, banner
 * navigation, a city lookup from the last location, vendor developer-build checks, the version
 * name, a shared loading dialog and price text. The one piece of state is loading, which lets
 * showLoading and closeLoading act on the same dialog. Helpers that take no context use
 * MainApplication.instance, so that instance must already be set when they run.
 */
package com.example.tanhuos.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.example.tanhuos.MainApplication
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.channel.ChannelActivity
import com.google.gson.JsonObject
import java.util.Locale

object ToolUtil {

    /**
     * The located city handed to getAddress callers.
     */
    class Address(val city: String)

    /**
     * At most one loading dialog is tracked; showLoading closes the old one before it opens
     * another.
     */
    private var loading: ProgressDialog? = null

    /**
     * The value is rounded to the nearest pixel: 1.5dp at density 3.0 is 4.5, plus 0.5 makes 5.0,
     * which gives 5 px.
     */
    fun dip2px(context: Context, dp: Double): Int =
        (dp * context.resources.displayMetrics.density + 0.5).toInt()

    fun mScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun statusBarHeight(context: Context): Int {
        // Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0
        // when it is not found, and then the height is 0.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun makeToast(context: Context, text: String): Toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)

    fun showToast(text: String) {
        // Uses the application context, so it can be called where no activity is at hand.
        makeToast(MainApplication.instance, text).show()
    }

    /**
     * A centred pop-up with the image, the text and one button; the button closes it and then runs
     * the callback.
     */
    fun showPopView(activity: Activity, @DrawableRes img: Int, text: String, button: String, callback: (() -> Unit)? = null) {
        // The dialog is created before the button so that the button's listener can dismiss it.
        val dialog = AlertDialog.Builder(activity).create()
        // The layout gets 20dp of padding on every side, and the text gets half of that above and
        // below.
        val padding = dip2px(activity, 20.0)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER_HORIZONTAL
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(ImageView(activity).apply { setImageResource(img) })
        layout.addView(TextView(activity).apply {
            this.text = text
            gravity = Gravity.CENTER
            setPadding(0, padding / 2, 0, padding / 2)
        })
        layout.addView(Button(activity).apply {
            this.text = button
            setOnClickListener {
                dialog.dismiss()
                callback?.invoke()
            }
        })
        dialog.setView(layout)
        dialog.show()
    }

    /**
     * Opens a banner's target: app_link "channel" opens the channel list, otherwise a non-empty
     * link opens in WebViewActivity under the banner's title.
     */
    fun bannerSkip(context: Context, info: JsonObject) {
        // Returns "" for a missing key or a non-primitive value such as an object, an array or
        // JSON null, so the checks below never see null.
        fun field(key: String) = info[key]?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        // app_link is checked first, so a banner that has both app_link "channel" and a link opens
        // the channel list.
        if (field("app_link") == "channel") {
            context.startActivity(Intent(context, ChannelActivity::class.java))
        } else if (field("link").isNotEmpty()) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("title", field("title"))
            intent.putExtra("url", field("link"))
            context.startActivity(intent)
        }
    }

    /**
     * The city of the last known location, or null without location permission, a last location
     * or a geocoder answer. The lookup runs off the main thread; the callback runs on it.
     */
    fun getAddress(callback: (Address?) -> Unit) {
        val context = MainApplication.instance
        val main = Handler(Looper.getMainLooper())
        // Only fine location permission is checked; without it the answer is null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Even the early null answer is posted to the main looper, so the callback always runs
            // there.
            main.post { callback(null) }
            return
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Takes the newest fix across the enabled providers. For example, between a GPS fix at
        // time 1000 and a network fix at 2000, the network fix wins.
        val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
        Thread {
            val city = location?.let {
                try {
                    // Asks for a single result and prefers locality, falling back to adminArea
                    // when locality is missing. Any exception gives a null city.
                    Geocoder(context, Locale.getDefault()).getFromLocation(it.latitude, it.longitude, 1)
                        ?.firstOrNull()?.let { address -> address.locality ?: address.adminArea }
                } catch (e: Exception) {
                    null
                }
            }
            // An Address is made only when a city was found.
            main.post { callback(city?.let { Address(it) }) }
        }.start()
    }

    /**
     * Whether this is a Tencent/Huawei developer build: the stored tx_dev/huawei_dev flag, else
     * whether the device is that vendor's non-user build.
     */
    fun txIsDev(callback: (Boolean) -> Unit) = callback(isDev(PreferencesUtil.TX_DEB, "tencent"))

    /**
     * The callback runs at once on the calling thread; nothing here is asynchronous.
     */
    fun huaweiIsDev(callback: (Boolean) -> Unit) = callback(isDev(PreferencesUtil.HUAWEI_DEB, "huawei"))

    /**
     * The device test is only the default for a key that was never stored; a stored value always
     * wins. The vendor match ignores case, so a "HUAWEI" device on a "userdebug" build counts as
     * dev unless the flag is stored as false.
     */
    private fun isDev(key: String, vendor: String) =
        PreferencesUtil.getBoolean(key, Build.MANUFACTURER.equals(vendor, true) && Build.TYPE != "user")

    fun getVersionName(): String {
        val context = MainApplication.instance
        // A null versionName becomes an empty string.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    fun showLoading(activity: BaseActivity) {
        closeLoading()
        // Indeterminate and not cancelable, so the dialog stays until closeLoading is called.
        loading = ProgressDialog.show(activity, null, "加载中...", true, false)
    }

    fun closeLoading() {
        // Only a dialog that is showing is dismissed, but the reference is cleared either way, so
        // a second closeLoading does nothing.
        loading?.takeIf { it.isShowing }?.dismiss()
        loading = null
    }

    /**
     * The price after its currency's sign (¥ $ € ￡; none for another currency).
     */
    fun doPriceString(price: Int, currency: String): String {
        // Codes must match exactly; "cny" in lower case gets no sign.
        val sign = when (currency) {
            "CNY" -> "¥"
            "USD" -> "$"
            "EUR" -> "€"
            "GBP" -> "￡"
            else -> ""
        }
        // The number is appended as it is, with no separators or decimals: 899 with CNY gives
        // ¥899.
        return sign + price
    }
}
