package com.example.tanhuos

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/**
 * 模拟点击的无障碍服务: getInstance() is the running service, or null while the user has not
 * switched it on in the system's accessibility settings.
 */
class AutoBuyService : AccessibilityService() {
    companion object {
        private var instance: AutoBuyService? = null
        fun getInstance(): AutoBuyService? = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }
}
