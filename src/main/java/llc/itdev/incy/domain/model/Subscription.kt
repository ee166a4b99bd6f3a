package llc.itdev.incy.domain.model

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Модель подписки
 * 
 * Premium config support:
 * - The full premium config is kept transiently (not serialized)
 */
@Serializable
data class Subscription(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val customName: String? = null,  // User-defined custom name (takes priority)
    val tunnelDns: String? = null,
    val tunnelMtu: Int? = null,      // MTU override
    val profileName: String? = null,  // display name for subscription
    val routingProfileName: String? = null,  // default routing profile name for this subscription
    val url: String,                  // can have #HWID suffix
    val hwid: String? = null,         // Optional HWID
    val isEnabled: Boolean = true,
    val lastUpdated: Long? = null,
    val updateInterval: Long? = null, // ms, null = use global setting
    val serversCount: Int = 0,
    /** Subscription traffic and expiration info */
    val userInfo: SubscriptionUserInfo? = null,
    // Provider info
    val supportURL: String? = null,
    val supportEmail: String? = null,
    val webPageURL: String? = null,
    val announceURL: String? = null,
    // Announce text
    val announce: String? = null,
    // Premium banner fields
    val premiumUrl: String? = null,
    val bannerText: String? = null,
    val bannerButtonText: String? = null,
    val bannerButtonUrl: String? = null,
    val bannerBgColor: String? = null,    // Banner background color
    val bannerButtonColor: String? = null, // Banner button color
    // Expiry banner overrides
    val expiryBannerText: String? = null,
    val expiryBannerButtonText: String? = null,
    val expiryBannerButtonUrl: String? = null,
    // Expiry banner colors
    val expiryBannerBgColor: String? = null,
    val expiryBannerButtonColor: String? = null,
    val expiryBannerTextColor: String? = null,
    val expiryBannerButtonTextColor: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** Order index for sorting */
    val orderIndex: Int = 0,
    /** Whether subscription is shown on home dashboard; null = default true */
    val showOnHome: Boolean? = null,
    /** Keep subscription expanded in UI; null = use premium config or default false */
    val keepExpanded: Boolean? = null,
    /** Whether this subscription was imported via crypt1 */
    val importedViaCrypt1: Boolean = false,
    /** The crypt1 key of this subscription */
    val decryptKey: String? = null,
    /** Hide subscription URL */
    val hideUrl: Boolean = false,
    val hideCheck: Boolean = false,
    /** Fallback fetch hosts */
    val fallbackHosts: List<String> = emptyList(),
    /** Full premium config, not serialized */
    @Transient val premiumConfig: SubscriptionConfig? = null
) {
    companion object {
        /**
         * Разобрать строку "url#hwid" или "url" на пару (url, hwid).
         */
        fun splitHwid(s: String): Pair<String, String?> {
            // With limit 2, everything after the first '#' becomes the hwid, so an hwid that
            // itself contains '#' stays whole. An empty input gives an empty url and a null hwid.
            val parts = s.split("#", limit = 2)
            val url = parts[0]
            // A trailing '#' with nothing after it, as in "url#", gives a null hwid rather than an
            // empty one.
            val hwid = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }
            return url to hwid
        }
    }

    /** Returns the URL including #HWID if set */
    val urlWithHwid: String
        get() = if (hwid != null) "$url#$hwid" else url

    /** Returns the base URL without HWID suffix */
    val baseUrl: String
        get() = url.substringBefore("#")

    /** Whether this subscription is shown on the home dashboard (default: true) */
    fun isShowOnHome(): Boolean = showOnHome ?: true

    /** Whether this subscription should stay expanded in UI. Priority: explicit value → premium config → default false */
    fun isKeepExpanded(): Boolean {
        // First check the explicit field
        if (keepExpanded != null) return keepExpanded
        
        // Fallback: check premium config if enabled
        if (premiumConfig?.isPremiumEnabled() == true) {
            // A premium config with no premium settings gives false, the same as an unset flag.
            return premiumConfig.getPremiumSettings()?.keepExpanded == true
        }
        
        return false
    }

    /** Returns the display name: customName if set, then profileName, then name, then truncated URL */
    fun displayName(): String {
        // Empty strings are skipped like nulls, so an empty customName falls through to
        // profileName.
        return customName?.takeIf { it.isNotEmpty() }
            ?: profileName?.takeIf { it.isNotEmpty() }
            ?: name.takeIf { it.isNotEmpty() }
            ?: url.take(30) + "..."
    }

    /** Check if subscription has custom update interval */
    fun hasUpdateInterval(): Boolean = updateInterval != null && updateInterval > 0
    
    /** Get formatted update interval string for display */
    fun formatUpdateInterval(): String? {
        // Integer division truncates at each step. For example, 5,400,000 ms (90 min) gives "1 ч",
        // 129,600,000 ms (36 h) gives "1 д", and 30,000 ms gives "0 мин".
        return updateInterval?.let { interval ->
            val hours = interval / (60 * 60 * 1000)
            when {
                hours >= 24 -> "${hours / 24} д"
                hours > 0 -> "$hours ч"
                else -> "${interval / (60 * 1000)} мин"
            }
        }
    }
    
    /** Check if subscription needs update; the default interval is used when no custom interval is set */
    fun isUpdateDue(defaultIntervalMs: Long): Boolean {
        // A subscription that has never been updated is always due.
        if (lastUpdated == null) return true
        // Any stored interval replaces the default here, including zero or a negative value, and
        // either makes every check due.
        val interval = updateInterval ?: defaultIntervalMs
        // If the clock is behind lastUpdated, the difference is negative and the subscription is
        // not due until time catches up.
        val timeSinceUpdate = System.currentTimeMillis() - lastUpdated
        return timeSinceUpdate >= interval
    }
}
