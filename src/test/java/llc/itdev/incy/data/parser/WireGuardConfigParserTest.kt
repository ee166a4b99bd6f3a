/*
 * Runs parseConfig on WireGuard-style text. A good config yields name, endpoint host and port,
 * protocol, trimmed raw text and country. Each malformed text throws ConfigException.
 */
package llc.itdev.incy.data.parser

import llc.itdev.incy.data.parser.WireGuardConfigParser.ConfigException
import llc.itdev.incy.data.parser.WireGuardConfigParser.parseConfig
import llc.itdev.incy.domain.model.ProxyProtocol
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class WireGuardConfigParserTest {
    /**
     * A minimal config whose peer gets the given Endpoint line, or none when ep is null.
     */
    private fun conf(ep: String?) = "[Interface]\nPrivateKey = k=\n[Peer]\n" + (ep?.let { "Endpoint = $it\n" } ?: "")

    @Test
    fun parsesGoodConfig() {
        // Address and port come from the second peer, not a.com:1, with the IPv6 brackets removed.
        // The name comes from the commented Name line.
        val text = "\n # Name = Home\n[Interface]\nAddress = 10.0.0.2\n[PEER]\nEndpoint = a.com:1\n[Peer]\nEndpoint = [2001:db8::1]:51820\n"
        val c = parseConfig(text, null, "de")
        assertEquals("Home", c.name)
        assertEquals("2001:db8::1", c.address)
        assertEquals(51820, c.port)
        assertEquals(ProxyProtocol.AMNEZIAWG, c.protocol)
        assertEquals(text.trim(), c.rawLink)
        assertEquals("de", c.country)
        assertEquals("Mine", parseConfig(text, "Mine", null).name)
        val plain = parseConfig(conf("h.example:443"), null, null)
        // With no Name line and no given name, the endpoint host becomes the name.
        assertEquals("h.example", plain.name)
        assertEquals(443, plain.port)
    }

    @Test
    fun rejectsBadConfigs() {
        val bad = listOf(
            "", " \n\t", "[Peer]\nEndpoint = h:1", "[Interface]\nA = b", conf(null), conf(""),
            conf("h"), conf("h:0"), conf("h:65536"), conf("2001:db8::1:51820"), conf("[::1]51820"), conf(":80"),
        )
        bad.forEach { assertThrows(ConfigException::class.java, { parseConfig(it, null, null) }, it) }
    }
}
