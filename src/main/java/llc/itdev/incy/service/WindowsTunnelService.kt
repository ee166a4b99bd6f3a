package llc.itdev.incy.service

import logging.Logger as AppLogger
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.DnsCaptureManager
import llc.itdev.incy.platform.ElevationChecker
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.ProxyCore
import llc.itdev.incy.platform.ProxyCore.Companion.TUN_DEVICE
import llc.itdev.incy.platform.WindowsAdapterEnum
import llc.itdev.incy.platform.WindowsDnsNative

/**
 * Windows VPN service — ProxyCore implementation for Xray-core's wintun adapter.
 *
 * Lifecycle (route side):
 *
 *   1. `start(...)` waits up to 30s for the wintun adapter to appear.
 *      The engine itself creates the adapter, so we don't pre-create it.
 *   2. Once the adapter is up, add two split-default routes (0.0.0.0/1
 *      and 128.0.0.0/1) pinned to it, plus an optional /32 bypass for
 *      the proxy server itself (skipped when the server is loopback/LAN).
 *   3. `stop()` reverses the routes and deletes any orphaned
 *      `wwan99` / `tun_incy` adapters.
 *
 * Lifecycle (DNS side, via [DnsCaptureManager] + [WindowsDnsNative]):
 *
 *   4. `captureSystemDns()` captures the DNS of every physical adapter
 *      that is up, then flushes the resolver cache.
 *   5. `stop()` restores the captured state.
 *
 * Commands are started argument by argument, without a shell.
 */
class WindowsTunnelService : ProxyCore {

    /** Windows `netsh interface` index for the wintun adapter (e.g. "17"). */
    @Volatile private var tunIfIndex: String? = null

    /** Whether routes were successfully installed and need to be removed on stop. */
    @Volatile private var routesInstalled: Boolean = false

    /** Resolved server IPv4 for the /32 bypass route.  null = no bypass needed. */
    @Volatile private var bypassAddress: String? = null

    // Scope for background commands; cancelled in destroy().
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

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
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // This check runs first, so a non-elevated start changes no state at all.
        if (!ElevationChecker.isElevated()) {
            return@withContext Result.failure(ElevationRequiredException())
        }
        try {
            // xray creates the adapter itself. Poll up to 30s for its
            // interface index before adding routes; on failure, include
            // the log tail so the user can see why the adapter never appeared.
            tunIfIndex = null
            // This is a wall-clock deadline. With 300 ms between polls it gives roughly 100
            // attempts. delay() lets cancellation of the caller end the wait early.
            val deadline = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < deadline) {
                val idx = findTunIfIndex()
                if (idx != null) {
                    tunIfIndex = idx
                    break
                }
                delay(300)
            }
            // This return happens before any route is added, so nothing needs to be rolled back.
            if (tunIfIndex == null) {
                val tail = getLogTail(20)
                return@withContext Result.failure(
                    Exception(buildString {
                        append("xray did not register the $TUN_DEVICE wintun adapter within 30s. ")
                        append("Likely causes: not running as Administrator, wintun.dll missing from app folder, ")
                        append("Defender blocked the driver, or another VPN client holds the adapter name.")
                        if (tail.isNotBlank()) {
                            append("\n\nxray log tail:\n")
                            append(tail)
                        }
                    }),
                )
            }
            AppLogger.info("WinTun", "$TUN_DEVICE adapter ready, ifIndex=${tunIfIndex}")

            // The bypass is added before the split-default, so traffic to the server never enters
            // the tun. It uses runCommand, so a failed `route add` is not an error here.
            addBypassRoute(serverAddress)
            // Mark routes present BEFORE issuing them so the cleanup on
            // failure always removes the ones we managed to add.
            markRoutesInstalled(true)

            // Split-default: 0.0.0.0/1 + 128.0.0.0/1 covers every IPv4 destination.
            val ifIdx = tunIfIndex!!
            runRouteCommand("route", "add", "0.0.0.0", "mask", "128.0.0.0", "198.18.0.1", "if", ifIdx, "metric", "1")
            runRouteCommand("route", "add", "128.0.0.0", "mask", "128.0.0.0", "198.18.0.1", "if", ifIdx, "metric", "1")

            // Set the adapter's network category to Private. Best-effort,
            // in the background; failures are ignored.
            scope.launch {
                // ifIdx is captured by value, so a later removeRoutes clearing tunIfIndex does not
                // affect this job.
                runCommand(
                    "powershell", "-NoProfile", "-Command",
                    "Start-Sleep -Milliseconds 500; " +
                        "Get-NetConnectionProfile -InterfaceIndex $ifIdx -ErrorAction SilentlyContinue | " +
                        "Set-NetConnectionProfile -NetworkCategory Private -ErrorAction SilentlyContinue",
                )
            }

            // Drop the Windows DNS resolver cache on start.  Best-effort.
            scope.launch { runCommand("ipconfig", "/flushdns") }

            // This flag is set only after both split routes succeeded.
            runningState.value = true
            AppLogger.info("WinTun", "Windows routes installed on ifIndex=$ifIdx (gw=198.18.0.1)")
            Result.success(Unit)
        } catch (e: Exception) {
            // Roll back whatever did succeed before reporting failure so we
            // don't leave a half-installed bypass route or split-default behind.
            removeRoutes()
            Result.failure(e)
        }
    }

    override suspend fun stop() = withContext(Dispatchers.IO) {
        // Each step below tolerates failure: restoreSystemDns catches everything, removeRoutes
        // ignores command results, and the sweep is wrapped. Because of that, a failed step never
        // skips a later one.
        runningState.value = false
        restoreSystemDns()
        removeRoutes()
        // Also remove any orphaned adapters still present in the device tree.
        try {
            // The sweep catches Exception itself. This outer catch adds Errors and logs them.
            WindowsTunnelRecovery.sweepOrphanAdapters()
        } catch (t: Throwable) {
            AppLogger.warn("WinTun", "stop: orphan sweep failed: ${t.message}")
        }
    }

    // -------------------------------------------------------------------------
    // System DNS capture / restore
    // -------------------------------------------------------------------------

    /**
     * Capture the DNS of every physical adapter that is up (except the tun)
     * through [DnsCaptureManager] with [tunGateway], then flush the
     * resolver cache.
     */
    fun captureSystemDns(tunGateway: String) {
        // Enumerate physical adapters that are up, excluding the tun itself.
        val adapters = (WindowsAdapterEnum.listPhysicalUp()
            ?: error("Cannot enumerate adapters for DNS capture"))
            .filter { it.ifIndex.toString() != tunIfIndex }
        // A null enumeration throws via error(). An empty list only logs and returns, so no
        // capture is made.
        if (adapters.isEmpty()) {
            AppLogger.warn("WinTun", "captureSystemDns: no physical adapters found")
            return
        }

        WindowsTunnelRecovery.getCapture().capture(adapters.map { it.guid }, tunGateway)
        // Flush Windows's DNS resolver cache after the per-adapter
        // rewrites. Best-effort — a failed flush is only logged.
        runCatching { WindowsDnsNative.flushCache() }
            .onFailure { t -> AppLogger.warn("WinTun", "DNS cache flush failed: ${t.message}") }
        AppLogger.info("WinTun", "System DNS captured on ${adapters.size} adapters (original DNS saved)")
    }

    /**
     * Restore the DNS state captured by the most recent
     * [captureSystemDns] call and flush the resolver cache if anything
     * was restored. Failures are logged.
     */
    fun restoreSystemDns() {
        try {
            // The flush runs only when restore() reports that something was restored.
            val restored = WindowsTunnelRecovery.getCapture().restore()
            if (restored) WindowsDnsNative.flushCache()
        } catch (t: Throwable) {
            AppLogger.warn("WinTun", "DNS restore failed: ${t.message}")
        }
    }

    // -------------------------------------------------------------------------
    // Route management
    // -------------------------------------------------------------------------

    /**
     * Add a /32 route for the proxy server sent back out the real gateway,
     * so the engine's outbound isn't routed into the tun it already owns
     * (which would create a loop).
     *
     * If the server is blank or cannot be resolved to IPv4, no route is
     * added. If the server is loopback / LAN, no route is needed.
     */
    private fun addBypassRoute(server: String?) {
        if (server.isNullOrBlank()) {
            AppLogger.warn("WinTun", "No server address — skipping bypass route (sockopt only)")
            return
        }
        val ip = resolveIPv4(server)
        if (ip == null) {
            AppLogger.warn("WinTun", "Could not resolve $server — skipping bypass route")
            return
        }
        // Loopback / LAN servers need no bypass.
        val parts = ip.split('.').mapNotNull { it.toIntOrNull() }
        val isLocalOnly = parts.size == 4 && (
            parts[0] == 127 || parts[0] == 10 || parts[0] == 192 && parts[1] == 168 ||
                parts[0] == 172 && parts[1] in 16..31 || parts[0] == 169 && parts[1] == 254
            )
        if (isLocalOnly) {
            AppLogger.debug("WinTun", "Server $ip is LAN/loopback — no bypass route needed")
            return
        }
        // Find the current physical gateway so the bypass routes through
        // the real network (not into our tun).  Columns of `route print -4`
        // default routes: destination, mask, gateway, interface, metric.
        val routePrint = runCommandWithTimeout(5, "route", "print", "-4")
        val gateway = routePrint?.lines()
            ?.mapNotNull { line ->
                val cols = line.trim().split(Regex("\\s+"))
                if (cols.size < 5) return@mapNotNull null
                if (cols[0] != "0.0.0.0" || cols[1] != "0.0.0.0") return@mapNotNull null
                val gw = cols[2]
                val metric = cols[4].toIntOrNull() ?: return@mapNotNull null
                // Skip non-IPv4 gateway values (e.g. On-link) and our own
                // tun gateway (198.18.0.1), which would build a loop.
                if (!gw.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$"))) null
                else if (gw == "198.18.0.1") null
                else gw to metric
            }
            ?.minByOrNull { it.second }  // lowest metric = actual primary route
            ?.first
        if (gateway == null) {
            AppLogger.warn("WinTun", "No physical default gateway found — skipping bypass route")
            return
        }
        // No `if <idx>` — the kernel picks the interface for the gateway.
        runCommand("route", "add", ip, "mask", "255.255.255.255", gateway, "metric", "1")
        // This is recorded even if `route add` failed, so removeRoutes always attempts the delete.
        // A failed delete is ignored.
        bypassAddress = ip
        AppLogger.info("WinTun", "Bypass route: $ip/32 via $gateway (server stays off the tunnel)")
    }

    /** Record whether we put any routes on the wire. */
    private fun markRoutesInstalled(installed: Boolean) { routesInstalled = installed }

    private fun removeRoutes() {
        // Only delete routes that start() marked as installed.
        if (!routesInstalled) return
        // When the ifIndex is unknown, the split routes are skipped but the bypass route is still
        // removed.
        val idx = tunIfIndex
        if (idx != null) {
            // Ignore failures — the adapter may already be gone.
            runCommand("route", "delete", "0.0.0.0", "mask", "128.0.0.0", "if", idx)
            runCommand("route", "delete", "128.0.0.0", "mask", "128.0.0.0", "if", idx)
        }
        bypassAddress?.let { ip ->
            runCommand("route", "delete", ip, "mask", "255.255.255.255")
            bypassAddress = null
        }
        // Both fields are reset, so a second call (stop after a failed start, or destroy after
        // stop) does nothing.
        routesInstalled = false
        tunIfIndex = null
    }

    private fun runCommand(vararg cmd: String) {
        runCommandWithTimeout(10, *cmd)
    }

    override fun destroy() {
        // `stop()` is suspend; wait for it to finish, then
        // cancel the scope.
        runBlocking { stop() }
        scope.cancel()
    }

    /**
     * Crash recovery: restores the captured DNS state and sweeps orphan
     * TUN adapters. Also owns the [DnsCaptureManager] used by the service.
     */
    companion object WindowsTunnelRecovery {
        /** Sweep orphan TUN adapters left behind by a crashed previous process. */
        fun sweepOrphanAdapters() {
            // Does nothing off Windows.
            if (!Platform.isWindows()) return
            try {
                val orphans = listOrphanAdapters()
                if (orphans.isEmpty()) {
                    AppLogger.debug("WinTun", "sweepOrphanAdapters: nothing to remove")
                    return
                }
                AppLogger.info("WinTun", "sweepOrphanAdapters: removing ${orphans.size} orphan(s): $orphans")
                for (name in orphans) {
                    // Exit codes are ignored; the poll below checks that
                    // the adapters are actually gone.
                    val proc = ProcessBuilder("netsh", "interface", "delete", "interface", "name=$name")
                        .redirectErrorStream(true).start()
                    // Each delete gets at most 5 s and is then killed. The device-tree poll below
                    // decides whether the sweep actually succeeded.
                    if (!proc.waitFor(5, TimeUnit.SECONDS)) {
                        proc.destroyForcibly()
                    }
                }
                // Poll up to 3 s for the adapters to disappear from the
                // device tree rather than sleeping a fixed amount.
                val deadline = System.currentTimeMillis() + 3_000
                // The poll runs at 250 ms intervals, about 12 checks within 3 s. On success it
                // adds a further 500 ms before returning.
                while (System.currentTimeMillis() < deadline) {
                    if (listOrphanAdapters().isEmpty()) {
                        AppLogger.debug("WinTun", "sweepOrphanAdapters: device tree settled")
                        // Small settle delay before returning.
                        Thread.sleep(500)
                        return
                    }
                    Thread.sleep(250)
                }
                AppLogger.warn("WinTun", "sweepOrphanAdapters: adapters still present " +
                    "after 3000ms; continuing anyway (xray start will retry)")
            } catch (t: Exception) {
                AppLogger.warn("WinTun", "sweepOrphanAdapters failed: ${t.message}")
            }
        }

        /** Restore the user's DNS settings after a crash. Best-effort. */
        fun recoverDns() {
            if (!Platform.isWindows()) return
            runCatching {
                if (getCapture().restore()) {
                    WindowsDnsNative.flushCache()
                }
            }.onFailure { t ->
                AppLogger.warn("WinTun", "DNS recovery failed: ${t.message}")
            }
        }

        /** List adapter names whose friendly name matches our orphan patterns. */
        private fun listOrphanAdapters(): List<String> {
            // A failed enumeration yields an empty list, which the sweep treats as nothing to
            // remove.
            val names = WindowsAdapterEnum.listNames() ?: return emptyList()
            return names.filter { name ->
                name.startsWith("wwan99", ignoreCase = true) ||
                    name.startsWith(TUN_DEVICE, ignoreCase = true)
            }
        }

        /**
         * This instance is shared by the live service and crash recovery. It is created on first
         * use, and Kotlin's default lazy is synchronized.
         */
        private val captureLazy = lazy { createDnsCapture() }

        /** Accessor used by the live service to capture/restore DNS. */
        private fun getCapture(): DnsCaptureManager = captureLazy.value

        private fun createDnsCapture(): DnsCaptureManager =
            DnsCaptureManager(
                stateFile = File(AppPaths.cacheDir, "win_dns_capture.json"),
                ps = WindowsDnsNative(),
                logger = { msg -> AppLogger.warn("WinTun", msg) },
            )
    }

    /** Locate the wintun interface index by adapter name. */
    private fun findTunIfIndex(): String? {
        // Ask the adapter enumeration for the ifIndex of our wintun
        // friendly name. Returns null until the adapter is visible.
        WindowsAdapterEnum.ifIndexOf(TUN_DEVICE)?.let { return it.toString() }
        // Fall back to parsing `netsh` output.
        val output = runCommandWithTimeout(5, "netsh", "interface", "ipv4", "show", "interfaces")
            ?: return null
        // Used only when the adapter enumeration did not report the name.
        return NetshInterfaceParser.parseNetshIfIndex(output, TUN_DEVICE)?.toString()
    }

    private fun getLogTail(lines: Int): String = try {
        // Tail the log file next to the xray config.
        val logFile = File(AppPaths.xrayConfigFile.parentFile, "incy.log")
        // A missing or empty log yields "", and the error message then leaves out the tail
        // section.
        if (!logFile.exists() || logFile.length() == 0L) {
            ""
        } else {
            // The whole file is read into memory before the last lines are taken.
            logFile.readLines().takeLast(lines).joinToString("\n")
        }
    } catch (_: Exception) { "" }

    /**
     * Run a Windows command with a timeout, draining stdout on a
     * separate thread so a wedged pipe can't hang the caller. Waits up
     * to `timeoutSeconds` for the exit, then another 2 s for the reader
     * to finish. Returns null on timeout or if the process can't start.
     */
    private fun runCommandWithTimeout(timeoutSeconds: Long, vararg cmd: String): String? {
        return try {
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            // Output is drained concurrently so a full pipe cannot stop the process from exiting.
            // supplyAsync with no executor runs on the common ForkJoinPool.
            val readerFuture = CompletableFuture.supplyAsync {
                readProcessOutput(process)
            }
            // A null result means the process could not start or timed out. An empty string means
            // it exited but its output could not be read within 2 s. findTunIfIndex returns null
            // in both cases.
            val completed = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            if (!completed) {
                process.destroyForcibly()
                // Don't bother waiting for reader — process is dead.
                null
            } else {
                try {
                    readerFuture.get(2, TimeUnit.SECONDS)
                } catch (_: Exception) { "" }
            }
        } catch (_: Exception) { null }
    }

    /** Drain a process's stdout. */
    private fun readProcessOutput(process: Process): String = try {
        process.inputStream.bufferedReader().readText()
    } catch (_: Exception) { "" }

    /**
     * Strict variant that lets read errors propagate. Route setup must
     * not silently continue if `route add` fails.
     */
    private fun readProcessOutputStrict(process: Process): String =
        process.inputStream.bufferedReader().use { it.readText() }

    private fun resolveIPv4(value: String): String? {
        // Brackets are stripped, so "[::1]" becomes "::1" and is then rejected by the colon check
        // below. An IPv4 literal is returned as is, without a lookup.
        val trimmed = value.trim().removePrefix("[").removeSuffix("]")
        // Fast IPv4 literal check.
        if (trimmed.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$"))) return trimmed
        // IPv6 literals are not handled here.
        if (':' in trimmed) return null
        return try {
            // The lookup may list IPv6 addresses first, so the first IPv4 one is taken. Lookup
            // failure or an IPv6-only host gives null.
            InetAddress.getAllByName(trimmed)
                .firstOrNull { it is Inet4Address }
                ?.hostAddress
        } catch (_: Exception) { null }
    }

    private fun runRouteCommand(vararg cmd: String) {
        // If the command cannot be started, the IOException escapes to start()'s catch and
        // triggers the rollback.
        val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val output = CompletableFuture.supplyAsync { readProcessOutputStrict(process) }
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                error("Windows route command timed out: ${cmd.first()}")
            }
            // Throws if the strict reader failed or took longer than 2 s. An unreadable route
            // result is therefore treated as a failure.
            val text = output.get(2, TimeUnit.SECONDS)
            if (process.exitValue() != 0) {
                error("Windows route setup failed (${process.exitValue()}): ${text.take(1000)}")
            }
        } finally {
            // The process is only still alive on the timeout path; the forced kill ensures it is
            // not left running after error() throws.
            if (process.isAlive) process.destroyForcibly()
        }
    }
}
