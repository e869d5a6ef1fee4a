/*
 * Declares a screen that only passes "短信登记" to PlainActivity.
 */
package com.example.tanhuos.ui.sms

import com.example.tanhuos.base.PlainActivity

class SmsActivity : PlainActivity("短信登记")
