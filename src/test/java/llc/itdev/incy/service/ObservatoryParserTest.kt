/*
 * Checks the host:port targets that parseTargets collects from outbounds picked by the observatory
 * and burstObservatory selectors.
 */
package llc.itdev.incy.service

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ObservatoryParserTest {
    @Test
    fun parsesTargetsOfSelectedOutbounds() {
        val json = """{"observatory":{"subjectSelector":["px-"]},"burstObservatory":{"subjectSelector":["ss"]},"outbounds":[
{"tag":"px-1","settings":{"vnext":[{"address":"a.com","port":443},{"address":"z.com","port":1}]}},
{"tag":"ss-2","settings":{"servers":[{"address":"2001:db8::1","port":8388}]}},
{"tag":"px-3","settings":{"vnext":[{"address":"a.com","port":443}]}},
{"tag":"direct-px-","settings":{"servers":[{"address":"d.com","port":1}]}},
{"tag":"px-bad","settings":{"vnext":[{"address":"b.com"}]}},{"tag":"px-none","settings":{}}]}"""
        // a.com:443 appears once though listed twice, and the IPv6 host gets brackets. z.com, the
        // direct-px- tag, a missing port and empty settings are left out.
        assertEquals(listOf("a.com:443", "[2001:db8::1]:8388"), ObservatoryParser.parseTargets(json))
    }
}
