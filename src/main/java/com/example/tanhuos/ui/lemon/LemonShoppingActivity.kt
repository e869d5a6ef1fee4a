/*
 * An empty list under the title 柠檬商城 with a back button.
 */
package com.example.tanhuos.ui.lemon

import com.example.tanhuos.base.PlainActivity

class LemonShoppingActivity : PlainActivity("柠檬商城")
