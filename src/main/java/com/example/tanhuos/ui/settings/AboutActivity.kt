/*
 * Declares a screen that only passes "关于我们" to PlainActivity.
 */
package com.example.tanhuos.ui.settings

import com.example.tanhuos.base.PlainActivity

class AboutActivity : PlainActivity("关于我们")
