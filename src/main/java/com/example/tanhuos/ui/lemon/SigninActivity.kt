/*
 * Declares a screen that only passes "签到" to PlainActivity.
 */
package com.example.tanhuos.ui.lemon

import com.example.tanhuos.base.PlainActivity

class SigninActivity : PlainActivity("签到")
