package com.dorrevo.app

import com.dorrevo.app.web.WebServiceBridgeDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        assertEquals("file:///android_asset/web/", page.baseUrl)
        assertTrue(page.data.contains("<h1>朋友圈点赞助手</h1>"))
        assertFalse(page.data.contains("<include"))
        assertTrue(web.getJavascriptInterface("Android") is WebServiceBridgeDb)
    }
}
