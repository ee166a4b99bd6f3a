/*
 * Starts pings for a list of servers. pingAll first adds every config id to activeJobs under the
 * mutex, then passes the configs, this service and its limits to ProbeAllTask inside
 * coroutineScope. pingAll therefore returns only after all the coroutines that task starts have
 * finished.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.data.repository.ServerRepository
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.util.HostPort

/** Pings servers and stores the results; activeJobs holds the ids being pinged. */
class PingService(val repository: ServerRepository) {
    val mutex = Mutex()
    val activeJobs = MutableStateFlow<Set<String>>(emptySet())

    fun resolveAddress(config: VLESSConfig, mode: String): String = HostPort.join(config.address, config.port)

    suspend fun pingAll(
        configs: List<VLESSConfig>,
        mode: String = "tcp",
        concurrency: Int = 8,
        timeoutMs: Int = 5000,
        testUrl: String = DEFAULT_TEST_URL
    ) = coroutineScope {
        // Under the mutex, adding these ids cannot overlap with other changes to activeJobs made
        // under the same lock.
        mutex.withLock { activeJobs.value = activeJobs.value + configs.map { it.id } }
        ProbeAllTask(mode, configs, this@PingService, concurrency, timeoutMs, testUrl).run(this)
    }

    companion object {
        const val DEFAULT_TEST_URL = "https://www.gstatic.com/generate_204"
    }
}
