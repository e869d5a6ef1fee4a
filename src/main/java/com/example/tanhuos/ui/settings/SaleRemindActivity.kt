/*
 * Declares a screen that only passes "发售提醒" to PlainActivity.
 */
package com.example.tanhuos.ui.settings

import com.example.tanhuos.base.PlainActivity

class SaleRemindActivity : PlainActivity("发售提醒")
