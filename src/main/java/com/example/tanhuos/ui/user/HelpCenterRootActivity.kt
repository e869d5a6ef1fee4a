/*
 * The help center screen, titled "帮助中心", on the plain layout.
 */
package com.example.tanhuos.ui.user

import com.example.tanhuos.base.PlainActivity

class HelpCenterRootActivity : PlainActivity("帮助中心")
