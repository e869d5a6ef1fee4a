/*
 * Declares a screen that only passes "通知修复" to PlainActivity.
 */
package com.example.tanhuos.ui.settings

import com.example.tanhuos.base.PlainActivity

class NoticeRepairActivity : PlainActivity("通知修复")
