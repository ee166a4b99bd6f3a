/*
 * Checks when ServerPinner.prepare replaces a vless outbound's server host with a resolved IPv4
 * address. The fixture puts a freedom outbound first, then vless over tcp with reality, with two
 * vnext entries. prepare returns the config, the pinned IP and whether it pinned.
 */
package llc.itdev.incy.service

import java.net.InetAddress
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ServerPinnerTest {
    private val v4 = InetAddress.getByAddress(byteArrayOf(1, 2, 3, 4))
    private val v6 = InetAddress.getByAddress(ByteArray(16) { 1 })
    private val resolver: (String) -> List<InetAddress> = { listOf(v6, v4) }

    private fun cfg(host: String = "Srv.Example", stream: String = "", dns: String = "{}") =
        """{"dns":$dns,"outbounds":[{"protocol":"freedom"},{"protocol":"vless","settings":{"vnext":[{"address":"$host","port":443},{"address":"other","port":1}]},
"streamSettings":{"network":"tcp","security":"reality","realitySettings":{"serverName":"sni"}$stream}}]}"""

    private fun vnext(c: String) = JSONObject(c).getJSONArray("outbounds").getJSONObject(1)
        .getJSONObject("settings").getJSONArray("vnext")

    @Test
    fun pinsRealityOutbound() {
        // The host argument is trimmed, lowercased and loses its trailing dot. The first vnext
        // address is rewritten, and the second stays other.
        val r = ServerPinner.prepare(cfg(), " srv.example. ", resolver)
        assertTrue(r.pinned)
        assertEquals("1.2.3.4", r.serverIp)
        assertEquals("1.2.3.4", vnext(r.config).getJSONObject(0).getString("address"))
        assertEquals("other", vnext(r.config).getJSONObject(1).getString("address"))
        // XrayHelper hands "host:port".
        for ((host, sockaddr) in listOf("srv.example" to "srv.example:443", "2001:db8::1" to "[2001:db8::1]:443")) {
            val asked = mutableListOf<String>()
            // A host:port or [v6]:port argument is cut to its host, which is resolved exactly
            // once.
            val p = ServerPinner.prepare(cfg(host), sockaddr) { asked += it; listOf(v4) }
            assertEquals(listOf(host), asked)
            assertEquals(ServerPinner.Prepared(p.config, "1.2.3.4", true), p)
        }
    }

    @Test
    fun ipv4LiteralIsNotRewritten() {
        val c = cfg("1.2.3.4")
        // An IPv4 literal is reported as the server IP, but the config stays unchanged and pinned
        // is false.
        assertEquals(ServerPinner.Prepared(c, "1.2.3.4", false), ServerPinner.prepare(c, "1.2.3.4") { listOf(v4) })
    }

    @Test
    fun skipsUnpinnableConfigs() {
        // Each case returns the config unchanged with no IP: queryStrategy UseIPv6, a hosts entry
        // for the server, tls instead of reality, a dialerProxy, domainStrategy UseIPv6v4, or a
        // blank host.
        val cases = listOf(
            cfg(dns = """{"queryStrategy":"UseIPv6"}""") to "srv.example",
            cfg(dns = """{"hosts":{"srv.example":"9.9.9.9"}}""") to "srv.example",
            cfg().replace("reality", "tls") to "srv.example",
            cfg(stream = ""","sockopt":{"dialerProxy":"frag"}""") to "srv.example",
            cfg(stream = ""","sockopt":{"domainStrategy":"UseIPv6v4"}""") to "srv.example",
            cfg() to " ",
        )
        cases.forEach { (c, host) -> assertEquals(ServerPinner.Prepared(c, null, false), ServerPinner.prepare(c, host, resolver)) }
        val c = cfg()
        // An IPv6-only answer pins nothing.
        assertEquals(ServerPinner.Prepared(c, null, false), ServerPinner.prepare(c, "srv.example") { listOf(v6) })
    }
}
