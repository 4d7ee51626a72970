package cn.zenbedex.mobrisk.providers

import android.text.TextUtils

import e.SafeRunner

import org.json.JSONArray

data class SensorInfoRawData(val sensorInfo: String) {
    val sensorTotal: Int
        get() {
            if (TextUtils.isEmpty(sensorInfo)) {
                return 0
            }
            var array: JSONArray? = null
            // Parsing failures are swallowed by the runner, leaving the array null
            SafeRunner.run {
                array = JSONArray(sensorInfo)
            }
            return array?.length() ?: 0
        }
}
