/*
 * Measures one probe target while holding a permit from the shared semaphore, and a null
 * measurement becomes -1. Observatory targets merge into the shared results map, keyed by config
 * id, for ProbeAllTask to save. Other targets save at once and drop their id from the active jobs.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import llc.itdev.incy.net.ConnectionTester

internal class ProbeOneTask(
    private val semaphore: Semaphore,
    private val addressMap: Map<String, String>,
    private val item: ProbeTarget,
    private val timeout: Int,
    private val testUrl: String,
    private val mode: String,
    private val results: MutableMap<String, Int>,
    private val service: PingService
) {
    suspend fun run() {
        semaphore.withPermit {
            // When the address map has no entry for this address, as in software modes, the raw
            // address is used.
            val serverName = addressMap[item.config.address] ?: item.config.address
            val ms = ConnectionTester.measureDelay(
                item.config.address, item.config.port, item.config.uuid,
                if (item.burst) null else item.config.rawConfig,
                timeout, serverName, mode, item.address, testUrl
            ) ?: -1

            if (item.burst) {
                // Keep the best positive result per config; a failure is stored only if nothing is there yet
                val prev = results[item.name]
                // Worked example: prev -1 and ms 120 stores 120; prev 80 and ms 120 keeps 80; prev
                // null and ms -1 stores -1.
                if (ms > 0 && (prev == null || prev < 0 || ms < prev)) {
                    results[item.name] = ms
                } else if (prev == null) {
                    results[item.name] = ms
                }
            } else {
                service.repository.savePings(listOf(item.name to ms))
                service.mutex.withLock { service.activeJobs.value = service.activeJobs.value - setOf(item.name) }
            }
        }
    }

}
