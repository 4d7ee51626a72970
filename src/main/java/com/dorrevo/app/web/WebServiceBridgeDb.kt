/*
 * Adds access to the Dict key-value table on top of the base bridge's native methods. The database
 * handle is fetched once per bridge from the application context. Each method blocks the calling
 * JavaScript thread with runBlocking on Dispatchers.IO until the DAO call finishes. The two alias
 * methods forward to the main getter and upsert.
 */
package com.dorrevo.app.web

import android.content.Context
import android.webkit.JavascriptInterface
import androidx.room.withTransaction

import com.dorrevo.data.db.AppDatabase
import com.dorrevo.data.db.Dict

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

/**
 * 与本地数据库交互的桥接类：Dict 表（字典 key-value）等数据库相关能力。
 * 仅通过 @JavascriptInterface 暴露方法给 Web JS 调用。
 */
open class WebServiceBridgeDb(context: Context) : WebServiceBridgeBase(context) {

    /**
     * The handle is obtained at construction, so every method of this bridge shares it.
     */
    private val db = AppDatabase.getDatabase(context.applicationContext)

    /**
     * 获取全部字典记录，返回 JSON 数组字符串。
     */
    @JavascriptInterface
    fun getAllDict(): String {
        return try {
            val list = runBlocking(Dispatchers.IO) {
                // first() takes a single snapshot from the DAO's Flow instead of collecting later
                // updates.
                db.dictDao().getAll().first()
            }
            // Each row becomes an object with "id", "key" and "value" fields. An empty table gives
            // "[]", the same string as the error fallback.
            JSONArray().apply {
                list.forEach { dict ->
                    put(JSONObject().apply {
                        put("id", dict.id)
                        put("key", dict.key)
                        put("value", dict.value)
                    })
                }
            }.toString()
        } catch (_: Exception) {
            "[]"
        }
    }

    /**
     * 根据 key 获取 value，未找到时返回空字符串。
     */
    @JavascriptInterface
    fun getDictValueByKey(key: String): String {
        return runBlocking(Dispatchers.IO) {
            // A missing key and a stored empty value both come back as "".
            db.dictDao().getValueByKey(key) ?: ""
        }
    }

    /**
     * 根据 key 更新 value；若 key 不存在则插入一条新记录。
     */
    @JavascriptInterface
    fun updateDictValueByKey(key: String, newValue: String): Boolean {
        return try {
            runBlocking(Dispatchers.IO) {
                // One transaction, so a seed pass running meanwhile cannot insert the key as well.
                db.withTransaction {
                    val dao = db.dictDao()
                    // The result of the value lookup decides between updating the row and
                    // inserting a new one.
                    val existing = dao.getValueByKey(key)
                    if (existing != null) {
                        dao.updateValueByKey(key, newValue)
                    } else {
                        dao.insert(Dict(key = key, value = newValue))
                    }
                }
            }
            // Reached only after the transaction commits; an exception inside it rolls the
            // transaction back and the method returns false.
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 兼容别名：与 getDictValueByKey 等价。
     */
    @JavascriptInterface
    fun getAppDictValueByKey(key: String): String = getDictValueByKey(key)

    /**
     * 兼容别名：与 updateDictValueByKey 等价。
     */
    @JavascriptInterface
    fun updateAppDictValueByKey(key: String, newValue: String): Boolean =
        updateDictValueByKey(key, newValue)

}
