/*
 * The members screen, titled "TAN会员", on the plain layout.
 */
package com.example.tanhuos.ui.user

import com.example.tanhuos.base.PlainActivity

class MembersActivity : PlainActivity("TAN会员")
