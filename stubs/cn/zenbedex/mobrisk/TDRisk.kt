// Stand-in for the risk-control SDK, which no registry serves: it only gives the install a device
// id, made once and kept across starts.
package cn.zenbedex.mobrisk

import android.content.Context
import org.json.JSONObject
import java.util.UUID

object TDRisk {
    private var deviceId = ""

    fun init(context: Context) {
        val prefs = context.getSharedPreferences("tdrisk", Context.MODE_PRIVATE)
        deviceId = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }

    fun getBlackbox(): JSONObject = JSONObject().put("device_id", deviceId)
}
