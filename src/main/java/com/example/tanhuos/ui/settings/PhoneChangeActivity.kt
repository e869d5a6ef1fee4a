/*
 * Declares a screen that only passes "更换手机号" to PlainActivity.
 */
package com.example.tanhuos.ui.settings

import com.example.tanhuos.base.PlainActivity

class PhoneChangeActivity : PlainActivity("更换手机号")
