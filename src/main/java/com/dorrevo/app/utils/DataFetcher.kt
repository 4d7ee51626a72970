/*
 * Makes blocking HTTP calls with HttpURLConnection and reports failures inside the returned
 * JSONObject rather than by throwing. A 2xx body is parsed; otherwise an object with an error key
 * describes a parse failure, an empty body, a non-2xx status or an exception. The two POST methods
 * differ only in content type, and all three use readBody to pick the stream by status. jsonAsync
 * runs the GET on a new thread and only logs the outcome.
 */
package com.dorrevo.app.utils

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object DataFetcher {

    private const val TAG = "DataFetcher"
    private const val CONNECT_TIMEOUT_MS = 30000
    private const val READ_TIMEOUT_MS = 30000

    /**
     * Blocks on connect, write and read. On Android's main thread the network exception is caught
     * below and returned as an error object.
     */
    fun postSync(url: String, json: String): JSONObject {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("User-Agent", "Mozilla/5.0")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }

            // Both use blocks close the writer and stream before responseCode is read, and the
            // body is written in UTF-8 to match the declared charset.
            conn.outputStream.use { os ->
                OutputStreamWriter(os, StandardCharsets.UTF_8).use { w ->
                    w.write(json)
                    w.flush()
                }
            }

            // Reading the code waits for the status line; readBody then drains whichever stream
            // fits that status.
            val code = conn.responseCode
            val response = readBody(conn, code)

            if (code in 200..299) {
                if (response.isNotEmpty()) {
                    Log.d(TAG, "postSync success: $url, response: $response")
                    // A body that is not a JSON object, such as a bare array or an HTML page,
                    // comes back as a parse-failure object with the parser message.
                    return try {
                        JSONObject(response)
                    } catch (e: Exception) {
                        JSONObject().put("error", "JSON解析失败").put("message", e.message)
                    }
                }
                // A 2xx with no body, e.g. 204, still carries an error key, so callers checking
                // has("error") treat it as a failure.
                return JSONObject().put("error", "响应体为空")
            }

            // A non-2xx status keeps the code and the raw error body, which is empty when the
            // server sends none.
            return JSONObject()
                .put("error", "HTTP请求失败")
                .put("http_code", code)
                .put("body", response)
        } catch (e: Exception) {
            // Covers malformed URLs, timeouts and I/O failures. The message key is absent when the
            // message is null, because put with a null value stores nothing.
            return JSONObject()
                .put("error", "网络请求异常")
                .put("message", e.message)
        } finally {
            // Runs on every path, including the early returns, after the body has been read into a
            // string.
            conn?.disconnect()
        }
    }

    /**
     * Same flow as postSync, but form is sent verbatim and must already be URL-encoded; no keys or
     * values are encoded here.
     */
    fun postFormSync(url: String, form: String): JSONObject {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("User-Agent", "Mozilla/5.0")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            }

            conn.outputStream.use { os ->
                OutputStreamWriter(os, StandardCharsets.UTF_8).use { w ->
                    w.write(form)
                    w.flush()
                }
            }

            val code = conn.responseCode
            val response = readBody(conn, code)

            if (code in 200..299) {
                if (response.isNotEmpty()) {
                    Log.d(TAG, "postFormSync success: $url, response: $response")
                    return try {
                        JSONObject(response)
                    } catch (e: Exception) {
                        JSONObject().put("error", "JSON解析失败").put("message", e.message)
                    }
                }
                return JSONObject().put("error", "响应体为空")
            }

            return JSONObject()
                .put("error", "HTTP请求失败")
                .put("http_code", code)
                .put("body", response)
        } catch (e: Exception) {
            return JSONObject()
                .put("error", "网络请求异常")
                .put("message", e.message)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * GET variant: no body is written, so the request goes out when responseCode is first read.
     */
    fun jsonSync(url: String): JSONObject {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", "Mozilla/5.0")
                setRequestProperty("Accept", "application/json")
            }

            val code = conn.responseCode
            val response = readBody(conn, code)

            if (code in 200..299) {
                if (response.isNotEmpty()) {
                    try {
                        Log.d(TAG, "jsonSync success: $url, response: $response")
                        return JSONObject(response)
                    } catch (e: Exception) {
                        return JSONObject().put("error", "JSON解析失败").put("message", e.message)
                    }
                }
                return JSONObject().put("error", "响应体为空")
            }

            return JSONObject()
                .put("error", "HTTP请求失败")
                .put("http_code", code)
                .put("body", response)
        } catch (e: Exception) {
            return JSONObject()
                .put("error", "网络请求异常")
                .put("message", e.message)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Returns immediately; the result is only logged and never reaches the caller.
     */
    fun jsonAsync(url: String) {
        Thread {

            // A 2xx response whose JSON has its own error key is also logged as a failure below.
            val result = jsonSync(url)

            // ✅ 进一步校验：业务错误
            if (result.has("error")) {
                Log.e(TAG, "jsonAsync error: $url, result: $result")
                return@Thread
            }

            Log.d(TAG, "jsonAsync success: $url")

        }.start()
    }



    /**
     * The whole body is buffered in memory; an empty string means the server supplied no stream.
     */
    private fun readBody(conn: HttpURLConnection, code: Int): String {
        // For 4xx and 5xx, inputStream throws, so errorStream is used instead, and it may be null.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        if (stream == null) return ""
        BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
            return reader.readText()
        }
    }

}
