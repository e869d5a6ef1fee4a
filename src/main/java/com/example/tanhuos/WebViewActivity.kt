/*
 * Shows a web page under a title bar with a back button, both page and title taken from the intent
 * that started the screen.
 */
package com.example.tanhuos

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * Shows the page at the extra "url" under the extra "title".
 */
class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        findViewById<ImageButton>(R.id.web_view_back).clickWithTrigger {
            finish()
        }
        findViewById<TextView>(R.id.web_view_title).text = intent.getStringExtra("title")
        findViewById<WebView>(R.id.web_view).apply {
            settings.javaScriptEnabled = true
            // A plain WebViewClient makes link taps load inside this WebView instead of going to
            // another app.
            webViewClient = WebViewClient()
            // A missing "url" extra loads the empty string rather than passing null.
            loadUrl(intent.getStringExtra("url") ?: "")
        }
    }
}
