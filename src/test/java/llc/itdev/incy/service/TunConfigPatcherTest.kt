package llc.itdev.incy.service

import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class TunConfigPatcherTest {
    /**
     * Parses the normalized text back into a JSONObject so the assertions can walk the tree.
     */
    private fun norm(c: String) = JSONObject(XrayConfigNormalizer.normalize(c))
    private fun JSONObject.inb(i: Int) = getJSONArray("inbounds").getJSONObject(i)

    @Test
    fun addsTunFakeDnsAndSniffing() {
        val r = norm("""{"inbounds":[{"protocol":"socks","sniffing":{"enabled":false,"destOverride":["http"],"routeOnly":true}},
{"protocol":"http","sniffing":{"enabled":true,"destOverride":["tls"],"routeOnly":true,"metadataOnly":false}},{"protocol":"dokodemo-door"}],
"dns":{"servers":["8.8.8.8",{"address":"1.1.1.1"}]}}""")
        // Index 3 because the tun inbound goes after the three given inbounds.
        val tun = r.inb(3)
        assertEquals("tun", tun.getString("protocol"))
        assertEquals("tun_incy", tun.getJSONObject("settings").getString("name"))
        // The string server and the object server both keep their order behind the prepended
        // "fakedns".
        assertEquals("""["fakedns","8.8.8.8",{"address":"1.1.1.1"}]""", r.getJSONObject("dns").getJSONArray("servers").toString())
        val pool = r.getJSONArray("fakedns").getJSONObject(0)
        assertEquals("240.0.0.0/4", pool.getString("ipPool"))
        assertEquals(65535, pool.getInt("poolSize"))
        // The socks inbound had sniffing off, so it and the new tun inbound get a fresh sniffing
        // block: the old "http" override is dropped, routeOnly becomes false and metadataOnly
        // becomes true.
        for (i in listOf(0, 3)) {
            val s = r.inb(i).getJSONObject("sniffing")
            assertTrue(s.getBoolean("enabled"))
            assertEquals("""["fakedns"]""", s.getJSONArray("destOverride").toString())
            assertFalse(s.getBoolean("routeOnly"))
            assertTrue(s.getBoolean("metadataOnly"))
        }
        // Sniffing was already on here, so "fakedns" is only appended to the existing list,
        // routeOnly is cleared and metadataOnly stays false.
        val on = r.inb(1).getJSONObject("sniffing")
        assertEquals("""["tls","fakedns"]""", on.getJSONArray("destOverride").toString())
        assertFalse(on.getBoolean("routeOnly"))
        assertFalse(on.getBoolean("metadataOnly"))
        // A dokodemo-door inbound gets no sniffing block.
        assertFalse(r.inb(2).has("sniffing"))
        // The config already has a tun inbound, so no second one is added. With no dns section, a
        // DoH default follows "fakedns", and sniffing that was already on gains no metadataOnly
        // key.
        val noDns = norm("""{"inbounds":[{"protocol":"tun","sniffing":{"enabled":true}}]}""")
        assertEquals("""["fakedns","https://1.1.1.1/dns-query"]""", noDns.getJSONObject("dns").getJSONArray("servers").toString())
        assertFalse(noDns.inb(0).getJSONObject("sniffing").has("metadataOnly"))
        assertEquals(1, noDns.getJSONArray("inbounds").length())
        // An empty server list is filled the same way as a missing one.
        val empty = norm("""{"dns":{"servers":[]}}""").getJSONObject("dns").getJSONArray("servers")
        assertEquals("""["fakedns","https://1.1.1.1/dns-query"]""", empty.toString())
    }

    @Test
    fun keepsExistingFakeDns() {
        // Here fakedns appears as an object server, with a custom pool and a "fakedns+others"
        // override, and all of these count as already present.
        val r = norm("""{"dns":{"servers":["1.1.1.1",{"address":"fakedns"}]},"fakedns":[{"ipPool":"198.18.0.0/15","poolSize":10}],
"inbounds":[{"protocol":"tun","sniffing":{"enabled":true,"destOverride":["fakedns+others"]}}]}""")
        assertEquals("""["1.1.1.1",{"address":"fakedns"}]""", r.getJSONObject("dns").getJSONArray("servers").toString())
        assertTrue(JSONArray("""[{"ipPool":"198.18.0.0/15","poolSize":10}]""").similar(r.getJSONArray("fakedns")))
        assertEquals("""["fakedns+others"]""", r.inb(0).getJSONObject("sniffing").getJSONArray("destOverride").toString())
        // A plain "fakedns" string also counts, so it is not added twice.
        val s = norm("""{"dns":{"servers":["fakedns"]},"inbounds":[{"protocol":"tun"}]}""")
        assertEquals("""["fakedns"]""", s.getJSONObject("dns").getJSONArray("servers").toString())
    }

    @Test
    fun patchIgnoresConfigWithoutTun() {
        val text = """{"inbounds":[{"protocol":"socks"}],"dns":{"servers":["8.8.8.8"]}}"""
        val c = JSONObject(text)
        // patch edits the object in place, and similar compares the whole structure with a fresh
        // parse of the input.
        TunConfigPatcher.patch(c)
        assertTrue(c.similar(JSONObject(text)))
    }
}
