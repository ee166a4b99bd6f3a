/*
 * Rewrites a JSON proxy config so that matching VLESS REALITY outbounds dial the server by a
 * resolved IPv4 address instead of its hostname. prepare leaves the config unchanged in several
 * cases: no server address, a DNS queryStrategy of UseIPv6, or a dns.hosts entry that already maps
 * the host. Otherwise it collects the matching vnext entries and resolves the host through the
 * supplied resolver. Prepared carries the resulting config text, the IP that was found and whether
 * any entry was rewritten.
 */
package llc.itdev.incy.service

import java.net.Inet4Address
import java.net.InetAddress
import llc.itdev.incy.util.HostNormalizer
import llc.itdev.incy.util.HostPort
import org.json.JSONObject

object ServerPinner {

    data class Prepared(
        val config: String,
        val serverIp: String?,
        val pinned: Boolean,
    )

    /**
     * The resolver defaults to system DNS, and callers can pass a different lookup.
     */
    fun prepare(
        config: String,
        serverAddress: String?,
        resolver: (String) -> List<InetAddress> = ::resolveHost,
    ): Prepared {
        val host = serverAddress?.trim()
        if (host.isNullOrBlank()) return Prepared(config, null, false)
        val normalizedHost = HostNormalizer.normalize(HostPort.host(host))

        val root = JSONObject(config)
        if (root.optJSONObject("dns")?.optString("queryStrategy") == "UseIPv6") {
            return Prepared(config, null, false)
        }
        val alreadyPinned = root.optJSONObject("dns")?.optJSONObject("hosts")
            ?.has(normalizedHost) == true
        if (alreadyPinned) return Prepared(config, null, false)

        val outbounds = root.optJSONArray("outbounds") ?: return Prepared(config, null, false)
        val vnextTargets = mutableListOf<JSONObject>()
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            val stream = outbound.optJSONObject("streamSettings") ?: continue
            // Skips any outbound in these cases: it is not VLESS over REALITY, its network is not
            // tcp or raw (a missing network counts as tcp), it has no REALITY serverName, its
            // sockopt domainStrategy mentions IPv6, or it dials through another outbound via
            // dialerProxy.
            if (outbound.optString("protocol") != "vless"
                || stream.optString("security") != "reality"
                || stream.optString("network", "tcp") !in listOf("tcp", "raw")
                || stream.optJSONObject("realitySettings")?.optString("serverName").isNullOrBlank()
                || stream.optJSONObject("sockopt")?.optString("domainStrategy")?.contains("IPv6") == true
                || !stream.optJSONObject("sockopt")?.optString("dialerProxy").isNullOrEmpty()
            ) continue
            val settings = outbound.optJSONObject("settings") ?: continue
            val vnext = settings.optJSONArray("vnext") ?: continue
            for (j in 0 until vnext.length()) {
                val server = vnext.optJSONObject(j) ?: continue
                // The address comparison ignores case, so Example.com matches example.com.
                if (server.optString("address").equals(normalizedHost, ignoreCase = true)) {
                    vnextTargets += server
                }
            }
        }

        if (vnextTargets.isEmpty()) return Prepared(config, null, false)

        /**
         * Only IPv4 results count, and the first one is used. If there is no IPv4 result, the
         * config is returned unchanged with a null IP. With the default resolver, an unknown host
         * throws out of prepare.
         */
        val ip = resolver(normalizedHost).filterIsInstance<Inet4Address>().firstOrNull()?.hostAddress
            ?: return Prepared(config, null, false)
        if (normalizedHost == ip) return Prepared(config, ip, false)

        /**
         * The collected entries are references into root, so these writes change root before it is
         * serialized below.
         */
        vnextTargets.forEach { it.put("address", ip) }

        return Prepared(root.toString(), ip, true)
    }

    private fun resolveHost(host: String): List<InetAddress> =
        InetAddress.getAllByName(host).toList()
}
