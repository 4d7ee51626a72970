/*
 * Launches the app as the system would and checks what the first screen loads: the bundled page
 * with its includes expanded and the Android bridge attached, WebView file access and mixed
 * content turned off, and which URLs the WebViewClient keeps inside the WebView.
 */
package com.dorrevo.app

import android.content.Intent
import android.webkit.WebSettings
import com.dorrevo.app.web.WebServiceBridgeDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsTheBundledPageWithTheBridge() {
        val activity = launchApp().get()
        assertTrue(activity is MainActivity)

        val web = shadowOf(MainActivity.webViewInstance)
        val page = web.lastLoadDataWithBaseURL
        println("${page.baseUrl}\n${page.data}")
        // This base is also the prefix that shouldOverrideUrlLoading lets stay in the WebView.
        assertEquals("file:///android_asset/web/", page.baseUrl)
        assertTrue(page.data.contains("<h1>朋友圈点赞助手</h1>"))
        // No raw include tag may survive, so every one must have been expanded.
        assertFalse(page.data.contains("<include"))
        assertTrue(web.getJavascriptInterface("Android") is WebServiceBridgeDb)
    }

    @Test
    fun thePageReadsNoFilesAndLinksOffItOpenInTheBrowser() {
        val activity = launchApp().get()
        val web = MainActivity.webViewInstance!!
        web.settings.run {
            assertFalse(allowFileAccess || allowFileAccessFromFileURLs || allowUniversalAccessFromFileURLs)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }

        val client = shadowOf(web).webViewClient
        // A URL under the base stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/web/index.html#list"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Any other URL goes to an ACTION_VIEW intent and is reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/page"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://example.com/page", intent.dataString)
    }
}
