package llc.itdev.incy.platform

import kotlinx.coroutines.flow.StateFlow

/** A tunnelling core that the app starts and stops. */
interface ProxyCore {
    val isRunning: StateFlow<Boolean>

    suspend fun start(
        socksPort: Int,
        serverAddress: String?,
        useFragmentation: Boolean,
        logLevel: String?,
        socksUsername: String?,
        socksPassword: String?,
        preferredIPType: String?,
    ): Result<Unit>

    suspend fun stop()

    fun destroy()

    companion object {
        /** Name of the tun adapter the cores create; the orphan sweep looks for it. */
        const val TUN_DEVICE = "tun_incy"
    }
}
