package llc.itdev.incy.service

import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.ProxyCore
import org.json.JSONArray
import org.json.JSONObject

/** Makes an xray config ready for TUN mode. */
object XrayConfigNormalizer {
    /**
     * Adds a tun inbound when there is none, then applies TunConfigPatcher. The device is named
     * only on Linux, where XrayHelper asks for that name; elsewhere xray picks it (utunN on macOS).
     */
    fun normalize(config: String): String {
        val root = JSONObject(config)
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray().also { root.put("inbounds", it) }
        val hasTun = (0 until inbounds.length()).any { inbounds.optJSONObject(it)?.optString("protocol") == "tun" }
        if (!hasTun) {
            inbounds.put(
                JSONObject().put("tag", "tun-in").put("protocol", "tun")
                    .put("settings", JSONObject().put("name", ProxyCore.TUN_DEVICE.takeIf { Platform.isLinux() }).put("MTU", 1500))
            )
        }
        TunConfigPatcher.patch(root)
        return root.toString()
    }
}
