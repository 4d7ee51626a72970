package com.dorrevo.app.web

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.collections.ArrayDeque

/**
 * Builds a single merged HTML string by replacing any:
 *   <include src="path.html" />
 *   <include src="path.html"></include>
 *
 * Paths are resolved relative to the current file, within `assets/` (packaged) or HTTP dev-server root (debug).
 */
internal object HtmlAssetBundler {
    var DEV_SERVER_BASE_URL = "http://192.168.1.119:8080/"

    /**
     * Loads web/templates/index.html (from the dev server in debug) and expands all `<include .../>` directives recursively.
     */
    fun buildIndexHtml(context: Context): String {
        return expandIncludes(context, "web/templates/index.html", ArrayDeque())
    }

    /** Writes the last built HTML into cacheDir. */
    fun writeLastBuiltHtmlToCache(context: Context, html: String): File {
        val out = File(context.cacheDir, "web/generated_index.html")
        out.parentFile?.mkdirs()
        out.writeText(html, Charsets.UTF_8)
        return out
    }

    /**
     * In debug, pick the base URL:
     * - DEV_SERVER_BASE_URL if reachable
     * - otherwise asset base URL
     */
    fun bestBaseUrl(context: Context, assetBaseUrl: String): String {
        if (!isDebuggable(context)) return assetBaseUrl
        return runCatching { fetchText(DEV_SERVER_BASE_URL); DEV_SERVER_BASE_URL }.getOrElse { assetBaseUrl }
    }

    private fun expandIncludes(context: Context, assetPath: String, stack: ArrayDeque<String>): String {
        if (stack.contains(assetPath)) {
            throw IllegalStateException("Include loop detected: ${(stack + assetPath).joinToString(" -> ")}")
        }
        if (stack.size > 40) throw IllegalStateException("Include depth too large: ${stack.size}")

        stack.addLast(assetPath)
        val html = readAssetText(context, assetPath)
        val result = Regex(
            pattern = """<include\s+src\s*=\s*["']([^"']+)["']\s*(?:>\s*</include\s*>|/>)""",
            options = setOf(RegexOption.IGNORE_CASE)
        ).replace(html) { m ->
            val includeSrc = m.groupValues[1]
            val includePath = resolveAssetPath(assetPath, includeSrc)
            expandIncludes(context, includePath, stack)
        }
        stack.removeLast()
        return result
    }

    private fun readAssetText(context: Context, assetPath: String): String {
        if (!isDebuggable(context)) {
            return context.assets.open(assetPath).bufferedReader().use { it.readText() }
        }

        // assetPath is like "web/templates/foo.html"; the dev server serves the contents of web/ from its root
        val url = DEV_SERVER_BASE_URL + assetPath.removePrefix("web/").trimStart('/')
        return runCatching { fetchText(url) }
            .getOrElse { context.assets.open(assetPath).bufferedReader().use { it.readText() } }
    }

    private fun resolveAssetPath(currentAssetPath: String, includeSrc: String): String {
        val currentDir = currentAssetPath.substringBeforeLast('/', missingDelimiterValue = "")
        val joined = if (currentDir.isNotEmpty()) "$currentDir/$includeSrc" else includeSrc
        val parts = joined.replace('\\', '/').split('/').filter { it.isNotEmpty() }
        val out = ArrayDeque<String>()
        for (p in parts) {
            when (p) {
                "." -> Unit
                ".." -> if (out.isNotEmpty()) out.removeLast()
                else -> out.addLast(p)
            }
        }
        return out.joinToString("/")
    }

    private fun fetchText(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 1500
            readTimeout = 3000
            instanceFollowRedirects = true
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Pragma", "no-cache")
        }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    private fun isDebuggable(context: Context): Boolean {
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}
