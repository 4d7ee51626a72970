/*
 * Robolectric tests for the screen around the WebView: system bar styling, the back-press chain
 * through the page, and how the page HTML is built. Several tests run a local dev server that
 * answers from the served map and point HtmlAssetBundler at it; with the app flagged debuggable
 * the bundler reads templates from that server and expands include tags, and falls back to the
 * bundled assets when it cannot connect. The rest drive WebViewScreen and AppUtils.callJsFunction
 * and read the results off the shadow WebView.
 */
package com.dorrevo.app

import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.core.view.WindowInsetsControllerCompat
import com.dorrevo.app.utils.AppUtils
import com.dorrevo.app.web.HtmlAssetBundler
import com.dorrevo.app.web.WebServiceBridgeBase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    /**
     * Runs all work queued on the main looper so the shadow WebView shows its effects before the
     * assertions.
     */
    private val idle = { shadowOf(Looper.getMainLooper()).idle() }

    /** Templates that the dev server serves, by path under web/. */
    private val served = mutableMapOf<String, String>()

    private fun startDevServer() = startServer { exchange ->
        val page = served[exchange.requestURI.path.removePrefix("/")]
        when {
            exchange.requestURI.path == "/" -> exchange.reply(200, "dev")
            page == null -> exchange.reply(404, "")
            else -> exchange.reply(200, page)
        }
    }.also {
        HtmlAssetBundler.DEV_SERVER_BASE_URL = it.url + "/"
        // Sets the debuggable flag, which the dev-server test shows the bundler needs before it
        // reads from the server.
        RuntimeEnvironment.getApplication().applicationInfo.apply { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
    }

    private fun statusBarIsWhiteWithDarkIcons(activity: ComponentActivity) {
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        assertTrue(WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun systemBarsAreWhiteWithDarkIconsAndSetAgainOnResume() {
        val controller = launchApp()
        val activity = controller.get() as ComponentActivity
        statusBarIsWhiteWithDarkIcons(activity)

        activity.window.statusBarColor = Color.BLACK
        // Spoils the bar colour and icon style so the check after resume proves they are applied
        // again.
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars = false
        controller.pause().resume()
        statusBarIsWhiteWithDarkIcons(activity)
    }

    @Test
    fun backAsksThePageThenGoesBackThenExitsOnTheSecondPress() {
        val activity = launchApp().get() as ComponentActivity
        val web = shadowOf(MainActivity.webViewInstance)
        val pressBack = { answer: String ->
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
            assertEquals("closeFoldDialogIfOpen()", web.lastEvaluatedJavascript)
            web.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        }

        web.setCanGoBack(true)
        // evaluateJavascript hands back JSON, so a returned string true arrives quoted; both forms
        // mean the page closed a dialog and nothing else happens.
        pressBack("\"true\"")
        pressBack("true")
        assertEquals(0, web.goBackInvocations)
        // Any other answer, with history available, goes back one page.
        pressBack("false")
        assertEquals(1, web.goBackInvocations)

        web.setCanGoBack(false)
        // With no history, handleExit shows a toast on the first press and finishes only on the
        // second.
        pressBack("null")
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        pressBack("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun debuggableAppReadsTheDevServerAndFallsBackToTheAssets() {
        served["templates/index.html"] = "<p>dev</p><include src=\"parts/a.html\"></include>"
        served["templates/parts/a.html"] = "<p>a</p>"
        val server = startDevServer()
        launchApp()
        var page = shadowOf(MainActivity.webViewInstance).lastLoadDataWithBaseURL
        assertEquals(server.url + "/", page.baseUrl)
        // The include src is resolved against templates/, so parts/a.html reads
        // templates/parts/a.html and its text replaces the tag.
        assertEquals("<p>dev</p><p>a</p>", page.data)

        // DEV_SERVER_BASE_URL still points at the stopped server, so the next launch fails to
        // connect and loads the assets.
        server.stop(0)
        launchApp()
        page = shadowOf(MainActivity.webViewInstance).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/web/", page.baseUrl)
        assertTrue(page.data.contains("<h1>朋友圈点赞助手</h1>"))
    }

    @Test
    fun includesResolveRelativeToTheIncludingFileAndRefuseLoops() {
        val server = startDevServer()
        val context = RuntimeEnvironment.getApplication()
        try {
            served["templates/index.html"] = "[<include src='./parts/a.html'/>]"
            served["templates/parts/a.html"] = "a<INCLUDE SRC=\"../../shared/b.html\" />"
            served["shared/b.html"] = "b"
            // ./parts/a.html is taken from templates/ and ../../shared/b.html from
            // templates/parts/, reaching shared/b.html; upper-case, single-quoted and self-closing
            // tags all count.
            assertEquals("[ab]", HtmlAssetBundler.buildIndexHtml(context))

            served["shared/b.html"] = "<include src=\"../templates/parts/a.html\"/>"
            // Now b includes a and a includes b, and the bundler throws instead of recursing
            // without end.
            assertThrows(IllegalStateException::class.java) { HtmlAssetBundler.buildIndexHtml(context) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun hotReloadRebuildsCachesAndReloadsThePage() {
        served["templates/index.html"] = "<p>first</p>"
        val server = startDevServer()
        try {
            launchApp()
            val web = MainActivity.webViewInstance!!
            served["templates/index.html"] = "<p>second</p>"
            (shadowOf(web).getJavascriptInterface("Android") as WebServiceBridgeBase).regenerateAndReload()
            idle()
            assertEquals("<p>second</p>", shadowOf(web).lastLoadDataWithBaseURL.data)
            // regenerateAndReload rebuilds from the dev server and reloads with the same base URL.
            assertEquals(server.url + "/", shadowOf(web).lastLoadDataWithBaseURL.baseUrl)
            val cached = File(RuntimeEnvironment.getApplication().cacheDir, "web/generated_index.html")
            // The rebuilt page is also written to this cache file.
            assertEquals("<p>second</p>", cached.readText())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun callJsFunctionEscapesTheParamAndHandsBackTheResult() {
        launchApp()
        val web = shadowOf(MainActivity.webViewInstance)
        var result: String? = null
        AppUtils.callJsFunction("show", "a\\b'c\nd\re\u2028f\u2029") { result = it }
        idle()
        // Backslash, single quote, LF, CR and the two JavaScript line separators are escaped, and
        // the argument is wrapped in single quotes.
        assertEquals("show('a\\\\b\\'c\\nd\\re\\u2028f\\u2029')", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("42")
        assertEquals("42", result)

        AppUtils.callJsFunction("refresh")
        idle()
        assertEquals("refresh()", web.lastEvaluatedJavascript)

        MainActivity.webViewInstance = null
        result = null
        AppUtils.callJsFunction("show", "x") { result = it }
        idle()
        // With no WebView set nothing is evaluated and the callback never runs.
        assertEquals("refresh()", web.lastEvaluatedJavascript)
        assertNull(result)
    }
}
