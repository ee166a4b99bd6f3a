package llc.itdev.incy.service

import org.json.JSONArray
import org.json.JSONObject

/**
 * Adds the fakedns DNS server, the fake IP pool and sniffing settings to a
 * config that has a tun inbound; configs without a tun inbound are left untouched.
 */
object TunConfigPatcher {

    @JvmStatic
    fun patch(config: JSONObject) {
        val inbounds = config.optJSONArray("inbounds") ?: return
        val hasTun = (0 until inbounds.length()).any { inbounds.getJSONObject(it).optString("protocol") == "tun" }
        if (!hasTun) return  // only configs with a tun inbound are patched

        val dns = config.optJSONObject("dns") ?: JSONObject().also { config.put("dns", it) }
        // A missing or empty server list falls back to one DoH server, so fakedns never ends up as
        // the only DNS server.
        val servers = dns.optJSONArray("servers")
            ?.takeIf { it.length() > 0 } ?: JSONArray().put("https://1.1.1.1/dns-query")

        // A server given as an object counts as fakedns when its address is "fakedns".
        val hasFakeDns = (0 until servers.length()).any { i ->
            servers.optString(i) == "fakedns" ||
                servers.optJSONObject(i)?.optString("address") == "fakedns"
        }
        // fakedns is put first, and the existing servers follow in their original order.
        if (!hasFakeDns) {
            dns.put("servers", JSONArray().put("fakedns").also { arr ->
                for (i in 0 until servers.length()) arr.put(servers.get(i))
            })
        }

        // An existing fakedns section is kept as is, even if its pool differs.
        if (!config.has("fakedns")) {
            config.put("fakedns", JSONArray().put(JSONObject().put("ipPool", "240.0.0.0/4").put("poolSize", 65535)))
        }

        val sniffableInboundProtocols = setOf("tun", "socks", "mixed", "http")
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(i)
            if (inbound.optString("protocol") !in sniffableInboundProtocols) continue
            val sniffing = inbound.optJSONObject("sniffing") ?: JSONObject()
            val wasEnabled = sniffing.optBoolean("enabled", false)
            // When sniffing was off, any earlier destOverride is dropped, so the result is just
            // ["fakedns"].
            val destOverride =
                if (wasEnabled) sniffing.optJSONArray("destOverride") ?: JSONArray() else JSONArray()
            val hasFakeOverride = (0 until destOverride.length())
                .any { destOverride.optString(it) in setOf("fakedns", "fakedns+others") }
            if (!hasFakeOverride) destOverride.put("fakedns")
            // routeOnly is always forced to false, even if it was set before.
            sniffing.put("enabled", true).put("destOverride", destOverride).put("routeOnly", false)
            // metadataOnly is set only when sniffing wasn't already enabled;
            // an existing metadataOnly value is kept otherwise.
            if (!wasEnabled) sniffing.put("metadataOnly", true)
            inbound.put("sniffing", sniffing)
        }
    }
}
