package llc.itdev.incy.domain.model

import androidx.compose.ui.graphics.Color
import java.util.UUID
import kotlinx.serialization.Serializable

enum class ProxyProtocol { VLESS, AMNEZIAWG }

/** A server the app can connect to; ping is the last result in ms, -1 failed, null never pinged. */
@Serializable
data class VLESSConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val address: String,
    val port: Int,
    val uuid: String = "",
    val protocol: ProxyProtocol = ProxyProtocol.VLESS,
    val security: String? = null,
    val network: String? = null,
    val rawLink: String? = null,
    /** The full xray JSON of a JSON server, else null. */
    val rawConfig: String? = null,
    val country: String? = null,
    val detailsOverride: String? = null,
    val ping: Int? = null,
) {
    val displayName: String
        get() = name.ifBlank { "$address:$port" }

    val jsonConfig: String?
        get() = rawConfig

    val status: Status
        get() = when {
            ping == null -> Status.UNKNOWN
            ping < 0 -> Status.FAILED
            else -> Status.OK
        }

    enum class Status(val color: Color) {
        UNKNOWN(Color(0xFF9AA4B2)),
        FAILED(Color(0xFFE5484D)),
        OK(Color(0xFF30A46C)),
    }
}
