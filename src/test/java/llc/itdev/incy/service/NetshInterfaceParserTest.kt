/*
 * Checks that parseNetshIfIndex returns the Idx of the row whose name matches regardless of case,
 * spaces included. The header word Name and an absent name give null.
 */
package llc.itdev.incy.service

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class NetshInterfaceParserTest {
    @Test
    fun findsIndexByName() {
        val out = """
Idx     Met         MTU          State                Name
---  ----------  ----------  ------------  ---------------------------
  1          75  4294967295  connected     Loopback Pseudo-Interface 1
 12          25        1500  connected     Ethernet
 27           0        1500  connected     tun_incy
"""
        assertEquals(1, NetshInterfaceParser.parseNetshIfIndex(out, "loopback pseudo-interface 1"))
        assertEquals(27, NetshInterfaceParser.parseNetshIfIndex(out, "TUN_INCY"))
        assertNull(NetshInterfaceParser.parseNetshIfIndex(out, "Name"))
        assertNull(NetshInterfaceParser.parseNetshIfIndex(out, "Wi-Fi"))
    }
}
