package com.example.tanhuos.base

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.tanhuos.utils.EventMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of the app's screens. A screen that returns true from isRegisteredEventBus receives the
 * EventMessages in onMessage while it exists.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isRegisteredEventBus()) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        if (isRegisteredEventBus()) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    open fun isRegisteredEventBus(): Boolean = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessage(event: EventMessage) {
    }

    /**
     * White status bar with dark icons, or with dark = true a black one with light icons.
     */
    fun setStatusBarColor(dark: Boolean = false) {
        window.statusBarColor = if (dark) Color.BLACK else Color.WHITE
        window.decorView.systemUiVisibility = if (dark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
