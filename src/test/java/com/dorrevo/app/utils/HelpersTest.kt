/*
 * Tests AppUtils and DataFetcher against a local HTTP server that records every request and picks
 * a reply by path, plus the sensor count in SensorInfoRawData. JUnit makes a new instance per
 * test, so each test starts its own server and the After method stops it. Request tests take
 * entries from the queue to check method, path, Content-Type and body; failure tests check that
 * DataFetcher returns a JSON object with an error field instead of throwing.
 */
package com.dorrevo.app.utils

import android.app.Application
import cn.zenbedex.mobrisk.providers.SensorInfoRawData
import com.dorrevo.app.config.AppGlobals
import com.dorrevo.app.reply
import com.dorrevo.app.startServer
import com.dorrevo.app.url
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /** What the server saw: method, path, Content-Type and body. */
    private val requests = LinkedBlockingQueue<List<String>>()

    private val server = startServer { exchange ->
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        // A missing Content-Type is stored as an empty string so GET requests compare against a
        // fixed list.
        requests.add(listOf(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst("Content-Type") ?: "", body))
        when (exchange.requestURI.path) {
            "/fail" -> exchange.reply(500, "故障")
            "/empty" -> exchange.reply(200, "")
            "/text" -> exchange.reply(200, "not json")
            else -> exchange.reply(200, """{"ok":true,"名":"值"}""")
        }
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun md5IsLowercaseHexOfUtf8() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", AppUtils.md5Utf8(""))
        assertEquals("1612ad66de433cc6d5204161f61558ea", AppUtils.md5Utf8("朋友圈点赞助手"))
    }

    @Test
    fun appContextIsTheApplication() {
        val app = AppUtils.appContext
        assertTrue(app is Application)
        assertEquals(RuntimeEnvironment.getApplication().packageName, app.packageName)
        assertEquals("朋友圈点赞助手", AppGlobals.appName)
    }

    @Test
    fun requestsAreSentAndRepliesParsed() {
        val json = """{"昵称":"张三"}"""
        assertEquals("值", DataFetcher.postSync(server.url + "/post", json).getString("名"))
        // postSync sends the JSON body unchanged, declared as UTF-8 JSON.
        assertEquals(listOf("POST", "/post", "application/json; charset=utf-8", json), requests.take())

        val form = "a=1&b=%E5%BC%A0"
        assertTrue(DataFetcher.postFormSync(server.url + "/form", form).getBoolean("ok"))
        assertEquals(listOf("POST", "/form", "application/x-www-form-urlencoded; charset=utf-8", form), requests.take())

        assertEquals("值", DataFetcher.jsonSync(server.url + "/get").getString("名"))
        // jsonSync issues a GET with no body and no Content-Type.
        assertEquals(listOf("GET", "/get", "", ""), requests.take())

        DataFetcher.jsonAsync(server.url + "/async")
        // jsonAsync gives no result to check, so the test waits up to ten seconds for the server
        // to see the request.
        assertEquals(listOf("GET", "/async", "", ""), requests.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun failuresComeBackAsErrors() {
        val failed = DataFetcher.jsonSync(server.url + "/fail")
        assertEquals("HTTP请求失败", failed.getString("error"))
        // A non-2xx reply keeps its status code and body in the error object.
        assertEquals(500, failed.getInt("http_code"))
        assertEquals("故障", failed.getString("body"))
        assertEquals("响应体为空", DataFetcher.postSync(server.url + "/empty", "{}").getString("error"))
        assertEquals("JSON解析失败", DataFetcher.postFormSync(server.url + "/text", "a=1").getString("error"))
        server.stop(0)
        // With the server stopped the connection fails and is reported as a network error.
        assertEquals("网络请求异常", DataFetcher.jsonSync(server.url + "/get").getString("error"))
    }

    @Test
    fun sensorTotalCountsTheJsonArray() {
        assertEquals(3, SensorInfoRawData("""[{"name":"accelerometer"},{},{}]""").sensorTotal)
        assertEquals(0, SensorInfoRawData("").sensorTotal)
        // Empty or malformed input counts as zero sensors rather than throwing.
        assertEquals(0, SensorInfoRawData("not a json array").sensorTotal)
    }
}
