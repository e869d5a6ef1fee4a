package com.example.tanhuos.ui.view

import android.content.Context
import android.widget.PopupWindow

/**
 * A pop-up window (the radar screen keeps an unused field of this type).
 */
class WindowPopup(context: Context) : PopupWindow(context)
