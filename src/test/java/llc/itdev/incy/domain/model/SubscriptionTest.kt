/*
 * Tests Subscription helpers: splitting off the hwid, choosing the display name, resolving
 * keepExpanded, formatting the update interval and deciding when an update is due.
 */
package llc.itdev.incy.domain.model

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class SubscriptionTest {
    private fun sub(url: String = "https://s.example/x", name: String = "n") = Subscription(name = name, url = url)

    @Test
    fun hwidAndUrls() {
        // Only the first # splits, so the hwid keeps later # signs. An empty tail gives a null
        // hwid.
        assertEquals("https://a" to "h#2", Subscription.splitHwid("https://a#h#2"))
        assertEquals("https://a" to null, Subscription.splitHwid("https://a#"))
        assertEquals("https://a" to null, Subscription.splitHwid("https://a"))
        val s = sub("https://a#old").copy(hwid = "h1")
        // urlWithHwid appends #hwid to the stored url as it is, while baseUrl drops everything
        // from the first #.
        assertEquals("https://a#old#h1", s.urlWithHwid)
        assertEquals("https://a", s.baseUrl)
        assertEquals("https://a", sub("https://a").urlWithHwid)
    }

    @Test
    fun displayNameFallsThrough() {
        val url = "https://example.com/subscription/abcdef"
        val s = sub(url, "")
        // With no custom, profile or plain name, the display name is the first 30 characters of
        // the url plus "...". Otherwise custom beats profile, which beats name.
        assertEquals(url.take(30) + "...", s.copy(customName = "", profileName = "").displayName())
        assertEquals("n", sub(url).copy(customName = "", profileName = "").displayName())
        assertEquals("p", sub(url).copy(customName = "", profileName = "p").displayName())
        assertEquals("c", sub(url).copy(customName = "c", profileName = "p").displayName())
    }

    @Test
    fun keepExpandedPriority() {
        val prem = SubscriptionConfig(true, SubscriptionConfig.PremiumSettings(keepExpanded = true))
        // An explicit false overrides premium. The premium value counts only when its flag is true
        // and its settings are present.
        assertFalse(sub().copy(keepExpanded = false, premiumConfig = prem).isKeepExpanded())
        assertTrue(sub().copy(keepExpanded = true).isKeepExpanded())
        assertTrue(sub().copy(premiumConfig = prem).isKeepExpanded())
        assertFalse(sub().copy(premiumConfig = SubscriptionConfig(false, SubscriptionConfig.PremiumSettings(true))).isKeepExpanded())
        assertFalse(sub().copy(premiumConfig = SubscriptionConfig(true, null)).isKeepExpanded())
        assertFalse(sub().isKeepExpanded())
    }

    @Test
    fun updateInterval() {
        // Intervals are floored to whole units: 5,400,000 ms is 1.5 hours and shows as 1 ч,
        // 129,600,000 ms is 1.5 days and shows as 1 д, and 30 s shows as 0 мин.
        assertEquals("1 ч", sub().copy(updateInterval = 5_400_000).formatUpdateInterval())
        assertEquals("1 д", sub().copy(updateInterval = 129_600_000).formatUpdateInterval())
        assertEquals("0 мин", sub().copy(updateInterval = 30_000).formatUpdateInterval())
        assertNull(sub().formatUpdateInterval())
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        // Due with no lastUpdated. Otherwise due once the elapsed time reaches the subscription's
        // own interval, or the argument when the interval is unset. An interval of 0 is due at
        // once, unless lastUpdated lies in the future.
        assertTrue(sub().isUpdateDue(hour))
        assertTrue(sub().copy(lastUpdated = now - 2 * hour).isUpdateDue(hour))
        assertFalse(sub().copy(lastUpdated = now - 60_000).isUpdateDue(hour))
        assertTrue(sub().copy(lastUpdated = now, updateInterval = 0).isUpdateDue(hour))
        assertFalse(sub().copy(lastUpdated = now + hour, updateInterval = 0).isUpdateDue(0))
        assertFalse(sub().copy(lastUpdated = now - 2 * hour, updateInterval = 3 * hour).isUpdateDue(hour))
    }
}
