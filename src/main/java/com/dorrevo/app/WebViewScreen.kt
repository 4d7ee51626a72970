package com.dorrevo.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import com.dorrevo.app.utils.AppUtils
import com.dorrevo.app.web.WebServiceBridgeDb

// 入口直接加载内置 HTML 资源
@Composable
fun WebViewScreen(html: String, baseUrl: String) {
    val context = LocalContext.current
    AndroidView(
        factory = { ctx ->
            val web = WebView(ctx).also { MainActivity.webViewInstance = it }

            web.settings.apply {
                // The page comes from file:///android_asset/ or the http dev server, so it never
                // needs https pages to load http content.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // 其他设置
                javaScriptEnabled = true
                domStorageEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(false)
                cacheMode = WebSettings.LOAD_NO_CACHE

                // Assets stay readable without these; page scripts may not read other files.
                allowFileAccess = false
                setAllowFileAccessFromFileURLs(false)
                setAllowUniversalAccessFromFileURLs(false)
            }

            web.webViewClient = object : WebViewClient() {
                private var didClearInitialHistory = false
                // Only the app's own pages stay here, as they get the Android bridge; other links
                // open in the browser.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
                ): Boolean {
                    if (url == null || url.startsWith(baseUrl)) return false
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    return true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (!didClearInitialHistory) {
                        view?.clearHistory()
                        didClearInitialHistory = true
                    }
                }
            }

            web.addJavascriptInterface(WebServiceBridgeDb(ctx), "Android")

            // 离线加载本地 HTML
            web.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
            web
        },
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
    )

    val handleBackLogic = { // 这是你的核心逻辑
        val webView = MainActivity.webViewInstance
        if (webView != null) {

            AppUtils.callJsFunction("closeFoldDialogIfOpen") { result ->
                if (result != "\"true\"" && result != "true") {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        // 注意：这里的 context 是 WebViewScreen 外部的 context 变量
                        (context as? MainActivity)?.handleExit()
                    }
                }
            }
        } else {
            // 注意：这里的 context 是 WebViewScreen 外部的 context 变量
            (context as? MainActivity)?.finish()
        }
    }

    BackHandler { handleBackLogic() }
}
