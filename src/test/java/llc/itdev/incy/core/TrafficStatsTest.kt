/*
 * Tests which named counters parseTraffic adds into its uplink and downlink pair.
 */
package llc.itdev.incy.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TrafficStatsTest {
    @Test
    fun sumsProxyTrafficOnly() {
        val json = """[{"name":"outbound>>>proxy>>>traffic>>>uplink","value":500},
{"name":"outbound>>>b>>>traffic>>>uplink","value":20},{"name":"outbound>>>proxy>>>traffic>>>downlink","value":700},
{"name":"inbound>>>in>>>traffic>>>uplink","value":1000},{"name":"outbound>>>api>>>traffic>>>uplink","value":1000},
{"name":"outbound>>>api-out>>>traffic>>>downlink","value":1000},{"name":"outbound>>>x>>>traffic","value":1000},
{"name":"outbound>>>x>>>traffic>>>downlink>>>y","value":1000},{"name":"outbound>>>x>>>traffic>>>downlink","value":-9}]"""
        // Uplink is proxy 500 plus b 20, which gives 520, and downlink is 700. The inbound, api
        // and api-out tags, the names of other lengths and the negative value are left out.
        assertEquals(520L to 700L, TrafficStats.parseTraffic(json))
    }
}
