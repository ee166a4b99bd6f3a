package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/** Traffic in bytes and the expiry time (epoch seconds) that a subscription reports. */
@Serializable
data class SubscriptionUserInfo(
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,
    val expire: Long? = null,
)
