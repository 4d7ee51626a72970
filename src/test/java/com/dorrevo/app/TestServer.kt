package com.dorrevo.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A small HTTP server on 127.0.0.1 for the tests; the handler answers each request. */
fun startServer(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use(handler) }
        start()
    }

val HttpServer.url: String get() = "http://127.0.0.1:${address.port}"

fun HttpExchange.reply(code: Int, body: String) {
    val bytes = body.toByteArray()
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}
