/*
 * Hosts a WebView that shows a shop page chosen for this device. On create, and on each retry,
 * start hides both views and reads the device's Android ID. It then asks ShopResolver on a
 * background thread which shop the device belongs to. The result comes back on the UI thread,
 * which either loads the page with the IDs as query parameters or shows the error panel.
 * Main-frame load errors inside the WebView also switch to the error panel.
 */
package com.example.vanilwebappwrapper

import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var errorView: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var retryButton: Button

    private val baseUrl = "https://shop.example/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        errorView = findViewById(R.id.errorView)
        errorText = findViewById(R.id.errorText)
        retryButton = findViewById(R.id.retryButton)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Failures of subresources such as images or scripts are ignored, so one broken
                // asset does not replace the whole page with the error panel.
                if (request.isForMainFrame) {
                    showError(getString(R.string.error_network))
                }
            }
        }

        retryButton.setOnClickListener {
            start()
        }

        start()
    }

    private fun start() {
        // Hides the page and the error panel until the lookup finishes, so a retry does not leave
        // the old error on screen.
        showError(null)

        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // A new resolver, and with it a new HTTP client, is built on every start and every retry.
        val resolver = ShopResolver(baseUrl)

        // The lookup blocks on the network, so it runs off the main thread, and views are only
        // touched again inside runOnUiThread.
        thread {
            val result = resolver.resolve(androidId)
            runOnUiThread {
                when (result) {
                    is ShopResolver.Result.Success -> {
                        loadUrl(result.shopId, androidId)
                    }
                    is ShopResolver.Result.Failure -> {
                        showError(getString(R.string.error_network))
                    }
                }
            }
        }
    }

    private fun loadUrl(shopId: String?, androidId: String) {
        val url = if (shopId != null) {
            "$baseUrl?shop_id=$shopId&android_id=$androidId"
        } else {
            "$baseUrl?android_id=$androidId"
        }
        webView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
        webView.loadUrl(url)
    }

    private fun showError(message: String?) {
        // A null message hides both views while the shop is being resolved
        if (message == null) {
            webView.visibility = View.GONE
            errorView.visibility = View.GONE
        } else {
            webView.visibility = View.GONE
            errorView.visibility = View.VISIBLE
            errorText.text = message
        }
    }
}
