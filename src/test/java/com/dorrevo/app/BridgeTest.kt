/*
 * Robolectric tests for the bridge object that the page reaches as Android, calling its methods
 * straight from Kotlin. Before each test the app starts through launchApp, and the bridge is read
 * back from the WebView that WebViewScreen keeps in MainActivity.webViewInstance. Each test then
 * checks one method against what it leaves behind: started intents, the clipboard, package info,
 * or requests to a local HTTP server put in place of the release host.
 */
package com.dorrevo.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import cn.zenbedex.mobrisk.TDRisk
import com.dorrevo.app.config.AppGlobals
import com.dorrevo.app.web.WebServiceBridgeBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var activity: Activity
    private lateinit var bridge: WebServiceBridgeBase

    @Before
    fun launch() {
        activity = launchApp().get()
        // The shadow returns whatever is registered under the name Android, so setup fails here if
        // that object is not a WebServiceBridgeBase.
        bridge = shadowOf(MainActivity.webViewInstance).getJavascriptInterface("Android") as WebServiceBridgeBase
    }

    @Test
    fun shutdownGoesToTheHomeScreenAndKeepsTheActivity() {
        bridge.shutdown()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME))
        // Comparing the whole flag set means NEW_TASK must be the only flag on the home intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        // shutdown only sends the task to the background; the activity must not be finishing.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deviceIdComesFromTheRiskSdk() {
        val id = bridge.getAndroidUUID()
        assertEquals("XZ-" + TDRisk.getBlackbox().getString("device_id"), id)
        // TDRisk's device id stays empty until init runs, so a bare prefix would mean launch never
        // initialised it.
        assertTrue(id.length > "XZ-".length)
        // The id is kept in preferences after the first init, so a second call must give the same
        // string.
        assertEquals(id, bridge.getAndroidUUID())
    }

    @Test
    fun appNameIsTheLabel() {
        assertEquals("朋友圈点赞助手", bridge.getAppName())
        assertEquals("朋友圈点赞助手", AppGlobals.appName)
    }

    @Test
    fun appIconIsAPngDataUrlOfTheLauncherIcon() {
        // Robolectric's PackageManager knows no icon until one is set; Android's gives the manifest's.
        val launcherIcon = activity.resources.getDrawable(activity.applicationInfo.icon, null)
        shadowOf(activity.packageManager).setApplicationIcon(activity.packageName, launcherIcon)
        val url = bridge.getAppIconDataUrl()
        assertTrue(url.startsWith("data:image/png;base64,"))
        val png = Base64.decode(url.removePrefix("data:image/png;base64,"), Base64.DEFAULT)
        val icon = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(icon.width, icon.height)
        // Decoding the PNG and checking for a square size and this exact ARGB value at the centre
        // shows the data URL holds the launcher icon, not just any image.
        assertEquals(0xFF2E7D32.toInt(), icon.getPixel(icon.width / 2, icon.height / 2))
    }

    @Test
    fun versionKeyIsTheFirstEightDigitsOfTheVersionName() {
        assertEquals("20261216", bridge.getAppVersionName())
        val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        info.versionName = "v1.2.3"
        // A version name that does not start with eight digits gives an empty key, not a partial
        // one.
        assertEquals("", bridge.getAppVersionName())
    }

    @Test
    fun releaseDateIsLastModifiedInShanghai() {
        assertEquals("https://luckybag.example/monent.apk", bridge.getReleaseUrl())
        var lastModified: String? = "Tue, 15 Dec 2026 17:30:00 GMT"
        val server = startServer { exchange ->
            assertEquals("HEAD /monent.apk", "${exchange.requestMethod} ${exchange.requestURI.path}")
            lastModified?.let { exchange.responseHeaders.add("Last-Modified", it) }
            exchange.sendResponseHeaders(200, -1)
        }
        val saved = AppGlobals.baseUrl
        try {
            AppGlobals.baseUrl = server.url
            assertEquals(AppGlobals.getReleaseUrl(), bridge.getReleaseUrl())
            // 17:30 GMT is 01:30 the next day at UTC+8, so the Shanghai date key is one day after
            // the header's date.
            assertEquals("20261216", bridge.getReleaseDate())
            lastModified = null
            // Without a Last-Modified header the date is empty rather than an error.
            assertEquals("", bridge.getReleaseDate())
            server.stop(0)
            // With the server stopped the connection fails and the method still returns an empty
            // string.
            assertEquals("", bridge.getReleaseDate())
        } finally {
            // AppGlobals.baseUrl is shared global state, so it is restored even when an assertion
            // fails.
            AppGlobals.baseUrl = saved
            server.stop(0)
        }
    }

    @Test
    fun openInBrowserViewsTheTrimmedUrl() {
        bridge.openInBrowser("  https://example.com/a  ")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/a", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        bridge.openInBrowser("   ")
        // A URL that is blank after trimming starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun copyTextPutsTheTrimmedTextOnTheClipboard() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(bridge.copyText("  你好 "))
        assertEquals("你好", clipboard.primaryClip!!.getItemAt(0).text)
        // Whitespace-only text is refused with false and the earlier clip stays on the clipboard.
        assertFalse(bridge.copyText(" \n"))
        assertEquals("你好", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
