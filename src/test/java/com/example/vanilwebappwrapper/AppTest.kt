/*
 * Robolectric tests that drive MainActivity through its shop lookup by writing an Android ID into
 * secure settings, building the activity and then polling until the page or the error is shown.
 * The page tests compare the loaded URL with the expected query string, and the error tests send
 * the web view client a made-up error or press retry. The resolver test calls ShopResolver
 * directly and checks its failure messages.
 */
package com.example.vanilwebappwrapper

import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val listed = "a1b2c3d4e5f60718"
    private val shopPage = "https://shop.example/?shop_id=shop-north&android_id=$listed"
    private val networkError get() = getApplication().getString(R.string.error_network)
    private lateinit var activity: MainActivity
    private val webView get() = activity.findViewById<WebView>(R.id.webView)

    private fun setAndroidId(id: String) = Settings.Secure.putString(getApplication().contentResolver, Settings.Secure.ANDROID_ID, id)

    /**
     * The ID is written before setup() so that the lookup started during setup reads it.
     */
    private fun start(androidId: String): String? {
        setAndroidId(androidId)
        activity = buildActivity(MainActivity::class.java).setup().get()
        return shown()
    }

    // The page or error text shown alone, once the lookup has posted it.
    private fun shown(): String? {
        // This gives up after 1000 rounds of 20 ms, about 20 seconds, and then returns null.
        repeat(1000) {
            val error = activity.findViewById<View>(R.id.errorView).isShown
            // When both views are shown or both are hidden, the result is not in yet; when their
            // visibility differs, exactly one of them is on screen.
            if (webView.isShown != error) {
                return if (error) activity.findViewById<TextView>(R.id.errorText).text.toString() else shadowOf(webView).lastLoadedUrl
            }
            Thread.sleep(20)
            // Idling the main looper runs any results the lookup has posted.
            shadowOf(getMainLooper()).idle()
        }
        return null
    }

    @Test
    fun listedDeviceLoadsItsShopPage() = assertEquals(shopPage, start(listed))

    @Test
    fun unlistedDeviceLoadsThePageWithoutShop() = assertEquals("https://shop.example/?android_id=ffff", start("ffff"))

    @Test
    fun failedLookupShowsTheErrorAndRetryLooksUpAgain() {
        // An empty ID must lead to the network error text; a listed ID is then set so the retry
        // finds the shop page.
        assertEquals(networkError, start(""))
        setAndroidId(listed)
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(shopPage, shown())
    }

    @Test
    fun onlyMainFramePageErrorsShowTheError() {
        start(listed)
        val error = object : WebResourceError() {
            override fun getErrorCode() = 0
            override fun getDescription() = ""
        }
        for (mainFrame in listOf(false, true)) {
            // The proxy answers every request method with mainFrame, so isForMainFrame reports
            // false first and then true.
            val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> mainFrame }
            shadowOf(webView).webViewClient.onReceivedError(webView, request as WebResourceRequest, error)
            // A subframe error leaves the shop page in place, while a main-frame error switches to
            // the error text.
            assertEquals(if (mainFrame) networkError else shopPage, shown())
        }
    }

    @Test
    fun resolverReportsServerErrorsAndUnreachableServers() {
        assertEquals(ShopResolver.Result.Failure("Server error: 400"), ShopResolver("https://shop.example/").resolve(""))
        // Port 1 on loopback is expected to refuse the connection, and that failure surfaces as
        // the message.
        assertEquals(ShopResolver.Result.Failure("Failed to connect to /127.0.0.1:1"), ShopResolver("https://127.0.0.1:1/").resolve(listed))
        assertEquals(ShopResolver.Result.Failure("Invalid response"), ShopResolver("https://shop.example/app/").resolve(listed))
    }
}
