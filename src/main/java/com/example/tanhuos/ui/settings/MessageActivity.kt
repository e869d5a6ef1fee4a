/*
 * Declares a screen that only passes "消息设置" to PlainActivity.
 */
package com.example.tanhuos.ui.settings

import com.example.tanhuos.base.PlainActivity

class MessageActivity : PlainActivity("消息设置")
