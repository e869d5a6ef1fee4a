/*
 * Declares the profile screen as a plain activity with the title 个人资料.
 */
package com.example.tanhuos.ui.user

import com.example.tanhuos.base.PlainActivity

class UserInfoActivity : PlainActivity("个人资料")
