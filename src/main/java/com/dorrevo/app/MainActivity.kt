/*
 * Hosts the app's only screen. onCreate forces light mode, starts the risk SDK, turns on
 * edge-to-edge drawing and styles the status bar, then builds the index HTML from assets with a
 * base URL and hands both to the Compose WebViewScreen. onResume styles the status bar again. The
 * shared webViewInstance slot is cleared in onDestroy.
 */
package com.dorrevo.app

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

import cn.zenbedex.mobrisk.TDRisk

import com.dorrevo.app.web.HtmlAssetBundler

class MainActivity : ComponentActivity() {

    companion object {
        var webViewInstance: WebView? = null

        const val ASSET_BASE_URL = "file:///android_asset/web/"
    }

    private fun applySystemBarStyle() {
        // 状态栏白色背景 + 深色图标
        window.statusBarColor = Color.WHITE
        val isLightBackground = true // 白色背景为浅色

        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars =
            isLightBackground
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // ✅ 强制浅色模式，不受系统深色模式影响
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )
        super.onCreate(savedInstanceState)

        // 在App初始化时就进行风控SDK的配置
        TDRisk.init(this)

        // With false, content draws under the status bar, so the white bar colour and dark icons
        // come from applySystemBarStyle.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 1 立即应用一次
        applySystemBarStyle()

        val html = HtmlAssetBundler.buildIndexHtml(applicationContext)
        // 若你的资源是拆分目录：HTML 里写 ./assets/js/... 请确保这里是 "file:///android_asset/web/"
        val base = HtmlAssetBundler.bestBaseUrl(applicationContext, ASSET_BASE_URL)

        setContent {
            WebViewScreen(html, base)
        }
    }

    /**
     * 关键：每次回到前台都重设一次，覆盖系统恢复的状态
     */
    override fun onResume() {
        super.onResume()
        applySystemBarStyle()
    }

    // Lets the WebView, and this Activity through it, go once the screen is gone.
    override fun onDestroy() {
        super.onDestroy()
        webViewInstance = null
    }

    private var lastBackPressedTime: Long = 0
    private val exitTimeThreshold: Long = 2000 // 2秒

    fun handleExit() {
        val currentTime = System.currentTimeMillis()
        // The first press compares against 0, so it always shows the toast. If that press was at
        // 10000 ms and the next comes at 11500 ms, the gap of 1500 is under 2000 and the app
        // finishes.
        if (currentTime - lastBackPressedTime < exitTimeThreshold) {
            // 第二次点击，退出App
            finish()
        } else {
            // 第一次点击，提示退出
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show()
        }
        // This is updated on every press, including the one that finishes.
        lastBackPressedTime = currentTime
    }
}
