package llc.itdev.incy.domain.model

/** The premium part of a subscription's config, kept in memory only. */
class SubscriptionConfig(
    private val premiumEnabled: Boolean = false,
    private val premiumSettings: PremiumSettings? = null,
) {
    class PremiumSettings(val keepExpanded: Boolean = false)

    fun isPremiumEnabled(): Boolean = premiumEnabled

    fun getPremiumSettings(): PremiumSettings? = premiumSettings
}
