/*
 * Covers parsing RoutingProfile from JSON text and from base64 links, plus the isDue and
 * withSource rules.
 */
package llc.itdev.incy.domain.model

import java.util.Base64
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RoutingProfileTest {
    private val json = """{"name":"RU","rules":["geoip:ru"],"extra":1,"geoipUrl":"https://g"}"""

    @Test
    fun parses() {
        // Surrounding spaces and the unknown extra key do not stop parsing.
        val p = RoutingProfile.parseFromText(" $json ")!!
        assertEquals("RU", p.name)
        assertEquals(listOf("geoip:ru"), p.rules)
        // Text that is not JSON, or JSON without a name, gives null instead of throwing.
        assertNull(RoutingProfile.parseFromText("name: RU"))
        assertNull(RoutingProfile.parseFromText("""{"rules":[]}"""))
        val bytes = """{"name":"a?b>>","rules":["~~~"]}""".toByteArray()
        val expected = RoutingProfile.parseFromText(String(bytes))!!.name
        // The URL-safe unpadded encoding and the standard one of the same bytes must give the same
        // profile.
        assertEquals(expected, RoutingProfile.parseFromLink(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes))?.name)
        assertEquals(expected, RoutingProfile.parseFromLink(Base64.getEncoder().encodeToString(bytes))?.name)
        assertNull(RoutingProfile.parseFromLink("!!not base64!!"))
        assertNull(RoutingProfile.parseFromLink(Base64.getEncoder().encodeToString("nope".toByteArray())))
    }

    @Test
    fun dueAndSource() {
        val p = RoutingProfile(name = "p", geositeUrl = "https://g")
        // A blank geoipUrl and no geositeUrl leave nothing to fetch, so this profile is not due.
        assertFalse(RoutingProfile(name = "p", geoipUrl = " ").isDue(100))
        assertTrue(p.isDue(100))
        // Due when nextCheck is unset or not later than the given time. A nextCheck of 100 is due
        // at 100, and 101 is not.
        assertTrue(p.copy(nextCheck = 100).isDue(100))
        assertFalse(p.copy(nextCheck = 101).isDue(100))
        // A blank provider name gives null. Otherwise provider name, label and lastSuccess are set
        // from the three arguments.
        assertNull(p.withSource(" ", "L", 1))
        val s = p.withSource("prov", "L", 5)!!
        assertEquals(Triple("prov", "L", 5L), Triple(s.providerName, s.providerLabel, s.lastSuccess))
    }
}
