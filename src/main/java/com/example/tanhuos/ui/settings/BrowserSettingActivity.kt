/*
 * Declares a screen that only passes "浏览器设置" to PlainActivity.
 */
package com.example.tanhuos.ui.settings

import com.example.tanhuos.base.PlainActivity

class BrowserSettingActivity : PlainActivity("浏览器设置")
