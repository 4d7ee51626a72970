/*
 * Holds app-wide constants and builds the release download link from a base URL that can be
 * reassigned at runtime.
 */
package com.dorrevo.app.config

import com.dorrevo.app.utils.AppUtils
import com.dorrevo.autotool.R

object AppGlobals {
    val platformMark : String = "momentAndroid"

    val appName: String
        get() = AppUtils.appContext.getString(R.string.app_name)

    var baseUrl: String = "https://luckybag.example"

    /**
     * Compares the localized app name against two known names; any other name falls back to the
     * same file as the second one.
     */
    fun getReleaseUrl():String{
        val name = appName
        if (name == "朋友圈点赞助手")  return "$baseUrl/monent.apk"
        if (name == "小V群发助手")  return "$baseUrl/xiaov.apk"
        return "$baseUrl/xiaov.apk"
    }
}
