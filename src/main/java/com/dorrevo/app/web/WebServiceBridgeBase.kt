/*
 * Exposes native Android capabilities to page JavaScript through @JavascriptInterface methods, all
 * working from the Context given at construction. Several getters catch every exception and return
 * an empty string, so the page receives a string instead of an error. The methods that launch
 * intents add FLAG_ACTIVITY_NEW_TASK because the context need not be an Activity.
 * regenerateAndReload rebuilds the page through HtmlAssetBundler and hands the load to the shared
 * WebView held by MainActivity, on that view's own thread. getReleaseDate makes a blocking network
 * call; the other methods read only local package, clipboard or SDK data.
 */
package com.dorrevo.app.web

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.JavascriptInterface

import cn.zenbedex.mobrisk.TDRisk

import com.dorrevo.app.MainActivity
import com.dorrevo.app.config.AppGlobals

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 基础原生能力桥接类：提供系统级、与业务无关的通用接口。
 * 仅通过 @JavascriptInterface 暴露方法给 Web JS 调用。
 */
open class WebServiceBridgeBase(protected val context: Context) {

    // -----------------------------------------------------------------------
    // 应用控制
    // -----------------------------------------------------------------------

    /** 优雅关闭：回到桌面，不退出进程 */
    @JavascriptInterface
    fun shutdown() {
        // Launching the HOME category sends the user to the launcher while the process and this
        // activity stay alive.
        val i = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            // Assigning flags replaces any other flags; NEW_TASK is required when an activity is
            // started from a non-Activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(i)
    }

    /**
     * 重新生成并注入完整 HTML，实现 WebView 内热重载（不关闭 Activity）。
     *
     * 执行顺序：
     *   1. 重建 HTML + 写缓存
     *   2. 获取最新 baseUrl
     *   3. 主线程 post：clearCache → loadDataWithBaseURL
     */
    @JavascriptInterface
    fun regenerateAndReload() {
        val appCtx = context.applicationContext

        // 1. 重新生成 HTML，并更新缓存
        val newHtml = HtmlAssetBundler.buildIndexHtml(appCtx)
        // The cache is written before the reload is posted, so the cached copy already matches
        // newHtml when the WebView loads it.
        HtmlAssetBundler.writeLastBuiltHtmlToCache(appCtx, newHtml)

        // 2. 拼新 baseUrl
        val baseUrl = HtmlAssetBundler.bestBaseUrl(appCtx, MainActivity.ASSET_BASE_URL)

        // 3. 主线程：清 WebView 缓存（含磁盘缓存）+ 重新注入 HTML
        MainActivity.webViewInstance?.post {
            // JavascriptInterface calls arrive on a background thread, so WebView work is posted
            // to the view. The instance is read again inside the lambda; if it is null there,
            // nothing is cleared or loaded, although the cache was already updated.
            MainActivity.webViewInstance?.clearCache(true)
            // baseUrl gives relative asset paths inside newHtml a base to resolve against; the
            // final null is the history URL.
            MainActivity.webViewInstance?.loadDataWithBaseURL(
                baseUrl,
                newHtml,
                "text/html",
                "UTF-8",
                null
            )
        }
    }

    // -----------------------------------------------------------------------
    // 设备与系统信息
    // -----------------------------------------------------------------------

    @JavascriptInterface
    fun getAndroidUUID(): String {
        // Prefixes the device_id field of the TDRisk blackbox JSON with "XZ-". optString yields an
        // empty string when the field is absent, which gives just "XZ-".
        val blackbox = TDRisk.getBlackbox()
        val deviceId = blackbox.optString("device_id")
        return "XZ-$deviceId"
    }

    @JavascriptInterface
    fun getAppName(): String {
        return try {
            val appInfo = context.applicationInfo
            val packageManager = context.packageManager
            // The label is the application's display name; any failure returns an empty string
            // instead.
            packageManager.getApplicationLabel(appInfo).toString()
        } catch (_: Exception) {
            ""
        }
    }

    @JavascriptInterface
    fun getAppIconDataUrl(): String {
        return try {
            val appInfo = context.applicationInfo
            val pm = context.packageManager
            val drawable = pm.getApplicationIcon(appInfo)
            // An icon already backed by a bitmap is encoded directly. Other drawables, such as
            // adaptive or vector icons, are rendered onto a new ARGB bitmap.
            val bitmap: Bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) {
                drawable.bitmap
            } else {
                // A drawable without an intrinsic size reports zero or less, so 128 px is used for
                // that side; for example, intrinsicWidth -1 and intrinsicHeight 96 give a 128x96
                // bitmap.
                val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 128
                val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 128
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
                    val canvas = Canvas(bmp)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                }
            }
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            // NO_WRAP keeps the base64 on one line, so the data URL contains no line breaks.
            val base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            "data:image/png;base64,$base64"
        } catch (_: Exception) {
            ""
        }
    }

    @JavascriptInterface
    fun getAppVersionName(): String {
        return try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val versionName: String? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
                    packageInfo.versionName
                } else {
                    @Suppress("DEPRECATION")
                    val packageInfo = packageManager.getPackageInfo(packageName, 0)
                    packageInfo.versionName
                }
            // Returns a date key built from the digits of the version name, not the version name
            // itself; a null version name yields "".
            normalizeToDateKey(versionName ?: "")
        } catch (_: Exception) {
            ""
        }
    }

    /** 取字符串中的数字，前 8 位作为日期键（yyyyMMdd），不足 8 位返回 "" */
    private fun normalizeToDateKey(value: String): String {
        // For example, "1.2.3.45678" gives the digits "12345678" and returns them all, while
        // "2.1.3" has only three digits and returns "".
        val digits = value.filter(Char::isDigit)
        return if (digits.length >= 8) digits.substring(0, 8) else ""
    }

    /**
     * 获取发布日期（yyyyMMdd，Asia/Shanghai 时区）。
     *
     * 通过 HTTP HEAD 请求远程发布页（releaseUrl），读取返回报文的
     * Last-Modified 响应头作为发布日期。
     *
     * 该方法执行阻塞网络请求，请勿在 UI 线程同步调用，
     * 应在 Web 侧用 async/await 或回调方式触发。
     *
     * 超时：5s。
     * releaseUrl 为空、网络失败或无 Last-Modified 时返回 ""。
     */
    @JavascriptInterface
    fun getReleaseDate(): String {
        val url = AppGlobals.getReleaseUrl().trim()
        // A blank or whitespace-only URL returns early without any network call.
        if (url.isEmpty()) return ""

        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "HEAD"
            conn.connectTimeout = 5000
            conn.readTimeout    = 5000
            conn.instanceFollowRedirects = true
            conn.useCaches = false

            // 读 Last-Modified 响应头
            val lastMod = conn.getHeaderFieldDate("Last-Modified", 0L)
            if (lastMod > 0L) {
                // The date is formatted in Asia/Shanghai regardless of the device time zone, so
                // near midnight the day can differ from the UTC day.
                val fmt = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.CHINA).apply {
                    timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai")
                }
                fmt.format(java.util.Date(lastMod))
            } else ""
        } catch (e: Exception) {
            ""
        } finally {
            // Runs on both success and failure, so the connection is released even when an
            // exception produced "".
            conn?.disconnect()
        }
    }

    /**
     * 获取 releaseUrl（网页地址），供 Web 侧直接跳转或展示。
     */
    @JavascriptInterface
    fun getReleaseUrl(): String =
        AppGlobals.getReleaseUrl().trim()

    /**
     * 用系统默认浏览器打开指定 URL。
     * url 去除首尾空白后为空时不做任何处理。
     */
    @JavascriptInterface
    fun openInBrowser(url: String) {
        // Only surrounding whitespace is removed; the rest goes to Uri.parse unchanged, and the
        // system picks the app that handles it.
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(trimmed)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * 将文本复制到系统剪贴板（无 toast）。
     * 返回 true 表示成功，false 表示失败（text 为空时返回 false 但不报错）。
     */
    @JavascriptInterface
    fun copyText(text: String): Boolean {
        val trimmed = text.trim()
        // Whitespace-only text counts as empty and leaves the clipboard untouched.
        if (trimmed.isEmpty()) return false
        return try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The trimmed text, not the raw argument, is stored; "text" is only the clip's label.
            cm.setPrimaryClip(ClipData.newPlainText("text", trimmed))
            true
        } catch (e: Exception) {
            false
        }
    }

}
