/*
 * Process-wide helpers: an Application context fetched by reflection on first use, a bridge that
 * runs a JS function in the main WebView with its argument quoted as a string literal, and MD5
 * hashing to lowercase hex.
 */
package com.dorrevo.app.utils

import android.app.Application
import android.content.Context
import com.dorrevo.app.MainActivity
import java.security.MessageDigest

object AppUtils {

    /**
     * ✅ 获取全局 Application Context
     */
    val appContext: Context by lazy { getApplicationContext() }

    /**
     * Reads the current Application through the hidden ActivityThread.currentApplication call. Any
     * reflection failure, or a null result failing the cast, becomes IllegalStateException. The
     * lazy holder then stays uninitialized, so the next access retries.
     */
    private fun getApplicationContext(): Context {
        return try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val currentApplicationMethod = activityThreadClass.getMethod("currentApplication")
            currentApplicationMethod.invoke(null) as Application
        } catch (e: Exception) {
            throw IllegalStateException("无法获取 ApplicationContext，请检查代码")
        }
    }



    /**
     * 调用 WebView 中的 JS 函数
     * @param functionName JS 函数名
     * @param param        要传递给 JS 的参数
     */
    fun callJsFunction(functionName: String, param: String = "", callback: ((String) -> Unit)? = null) {
        // Nothing happens when no WebView instance is registered; post moves the work onto the
        // view's UI thread, where evaluateJavascript must run.
        val webView = MainActivity.webViewInstance
        webView?.post {
            val jsCode = if (param.isNotEmpty()) {
                // 参数转成字符串（字符串型参数必须加引号）
                // 转义反斜杠、单引号和换行符，避免参数破坏 JS 字符串字面量
                val escapedParam = param
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029")
                // Example: param it's yields fn('it\'s'); an empty param calls the function with
                // no argument rather than with an empty string.
                val safeParam = "'$escapedParam'" // 单引号避免和双引号冲突
                "$functionName($safeParam)"
            } else {
                "$functionName()"
            }

            // The callback receives the JS return value as a JSON-encoded string, on the UI
            // thread.
            webView.evaluateJavascript(jsCode) { result ->
                callback?.invoke(result)
            }
        }
    }





    fun md5Utf8(input: String): String {
        val digest = MessageDigest.getInstance("MD5")
        val bytes = input.toByteArray(Charsets.UTF_8) // 强制 UTF-8
        val hash = digest.digest(bytes)

        // ✅ 转成小写十六进制
        val hex = StringBuilder(hash.size * 2)
        for (b in hash) {
            // Each signed byte becomes two lowercase hex digits, e.g. byte -1 prints ff, so the 16
            // digest bytes give 32 characters.
            hex.append(String.format("%02x", b)) // %02x = 小写
        }
        return hex.toString()
    }



}
