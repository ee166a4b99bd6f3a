/*
 * Probes every config in one batch, first expanding each config into probe targets. In software
 * modes, a config whose raw text mentions an observatory becomes one target per address parsed
 * from it; every other config becomes one target at the address the service resolves. Each target
 * runs as its own ProbeOneTask in an async job, and all jobs share one semaphore, one address map
 * and one results map. After every job is awaited, the observatory results are saved together and
 * their ids are removed from the active jobs.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.net.ConnectionTester
import llc.itdev.incy.service.ObservatoryParser

internal class ProbeAllTask(
    private val mode: String,
    private val configs: List<VLESSConfig>,
    private val service: PingService,
    private val concurrency: Int,
    private val timeoutMs: Int,
    private val testUrl: String
) {
    suspend fun run(scope: CoroutineScope) {
        val isSoftware = mode in listOf("proxy_get", "proxy_head", "incy")
        // Only non-software modes resolve hosts; software modes pass an empty map, so ProbeOneTask
        // uses each config's own address as the server name.
        val addressMap = if (isSoftware) emptyMap() else ConnectionTester.resolveHosts(configs.map { it.address })
        val results = mutableMapOf<String, Int>()

        val items = mutableListOf<ProbeTarget>()
        configs.forEach { config ->
            val rawConfig = config.rawConfig
            val isBurst = isSoftware && rawConfig != null &&
                    (rawConfig.contains("burstObservatory") || rawConfig.contains("\"observatory\""))
            if (isBurst) {
                // A config with an observatory is probed once per target listed in it
                ObservatoryParser.parseTargets(rawConfig).forEach { addr ->
                    items.add(ProbeTarget(config.id, config, addr, true))
                }
            } else {
                items.add(ProbeTarget(config.id, config, service.resolveAddress(config, mode), false))
            }
        }

        // Every async job starts at once, but at most concurrency of them measure at the same
        // time.
        val semaphore = Semaphore(concurrency)
        items.map { item ->
            scope.async {
                ProbeOneTask(semaphore, addressMap, item, timeoutMs, testUrl, mode, results, service).run()
            }
        }.forEach { it.await() }

        // Only observatory targets write into results, so this batch holds just those config ids;
        // other targets were saved one by one inside ProbeOneTask.
        if (results.isNotEmpty()) {
            service.repository.savePings(results.map { it.key to it.value })
            service.mutex.withLock { service.activeJobs.value = service.activeJobs.value - results.keys }
        }
    }

}
