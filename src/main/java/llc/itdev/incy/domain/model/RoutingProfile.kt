package llc.itdev.incy.domain.model

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A set of routing rules, optionally kept up to date from sourceUrl, with its geo files. */
@Serializable
data class RoutingProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val rules: List<String> = emptyList(),
    val autoUpdate: Boolean = false,
    val remote: Boolean = false,
    val sourceUrl: String? = null,
    val version: Int = 1,
    val updatedAt: Long = 0,
    val geoipUrl: String? = null,
    val geositeUrl: String? = null,
    val geoipFile: String? = null,
    val geositeFile: String? = null,
    val remarks: String? = null,
    val lastModified: Long? = null,
    val lastSuccess: Long? = null,
    val nextCheck: Long? = null,
    val providerName: String? = null,
    val providerLabel: String? = null,
) {
    /** Due when it has a geo URL and its next check has passed or was never set. */
    fun isDue(now: Long = System.currentTimeMillis()): Boolean =
        (!geoipUrl.isNullOrBlank() || !geositeUrl.isNullOrBlank()) && (nextCheck == null || nextCheck <= now)

    fun withSource(providerName: String, providerLabel: String, lastSuccess: Long?): RoutingProfile? =
        if (providerName.isBlank()) null
        else copy(providerName = providerName, providerLabel = providerLabel, lastSuccess = lastSuccess)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun parseFromText(text: String): RoutingProfile? =
            runCatching { json.decodeFromString(serializer(), text.trim()) }.getOrNull()

        /** The profile's JSON, base64 encoded (URL-safe or plain, padding optional). */
        fun parseFromLink(payload: String): RoutingProfile? = runCatching {
            val plain = payload.trim().replace('-', '+').replace('_', '/')
            String(Base64.getDecoder().decode(plain), Charsets.UTF_8)
        }.getOrNull()?.let(::parseFromText)
    }
}
