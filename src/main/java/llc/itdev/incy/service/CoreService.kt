/*
 * Implements ProxyCore without running any proxy. start ignores all of its arguments, sets the
 * running flag and reports success, and stop clears the flag. Observers read the flag through
 * isRunning.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.platform.ProxyCore

/** Core that only tracks a running flag; start and stop just toggle it. */
class CoreService : ProxyCore {
    private val runningState = MutableStateFlow(false)
    override val isRunning: StateFlow<Boolean> = runningState.asStateFlow()

    override suspend fun start(
        socksPort: Int,
        serverAddress: String?,
        useFragmentation: Boolean,
        logLevel: String?,
        socksUsername: String?,
        socksPassword: String?,
        preferredIPType: String?,
    ): Result<Unit> { runningState.value = true; return Result.success(Unit) }

    override suspend fun stop() { runningState.value = false }
    /**
     * Blocks the calling thread until stop returns, so destroy can be called from code that cannot
     * suspend.
     */
    override fun destroy() { runBlocking { stop() } }
}
