package llc.itdev.incy.service

import logging.Logger
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.ProxyCore
import llc.itdev.incy.util.HostPort
import org.json.JSONObject

/**
 * TUN manager for macOS (through the privileged helper) and Linux. xray runs
 * in native TUN mode; the helper starts it and reports the tun device it got,
 * then routes and DNS are set up for that device.
 */
object XrayHelper {

    /**
     * Returns the tun device name. Any exception is returned as a failure.
     */
    suspend fun startTun(
        config: String,
        serverSockaddr: String,
        blockedSockaddrs: List<String>,
        useFakeDns: Boolean
    ): Result<String> {
        return try {
            val trace = StepTracer("helper")
            // Make sure the privileged helper is installed.
            if (Platform.isMac()) {
                MacHelperInstaller.install().onFailure { return Result.failure(it) }
            }
            trace.step("helper installation check")
            val dir = workDir
            dir.mkdirs()
            // Only this user may read or change the config with the server credentials.
            Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"))
            File(dir, "geo").mkdirs()

            val normalizedConfig = XrayConfigNormalizer.normalize(config)
            // On macOS the server endpoint may be pinned to a raw IP; without one
            // the bypass address is resolved from the server address.
            val prepared = if (Platform.isMac()) {
                ServerPinner.prepare(normalizedConfig, serverSockaddr)
            } else {
                ServerPinner.Prepared(normalizedConfig, null, false)
            }
            val bypassAddr = prepared.serverIp ?: resolveBypassAddress(serverSockaddr)
            setBypassAddress(bypassAddr)
            if (Platform.isMac()) {
                Logger.info("XrayHelper", "Reality bootstrap: endpointPinned=${prepared.pinned}, bypassResolved=${bypassAddr != null}")
            }
            trace.step("server bootstrap DNS")

            val configToWrite = rewriteConfig(prepared.config, dir)
            configFile().writeText(configToWrite)
            // A state file from an earlier run is removed before the helper gets this path.
            stateFile().delete()
            Logger.flush()

            stageGeoAssets(File(dir, "geo"))

            val xray = findXrayBinary()
                ?: return Result.failure(Exception("xray binary not found"))
            // false makes the binary executable for all users, not only the owner.
            xray.setExecutable(true, false)

            val pair = if (Platform.isMac()) findGatewayPair() else null
            val gateway = pair?.first
            val physDev = pair?.second
            // macOS needs a physical gateway. Without one the call fails before any route is
            // applied.
            if (Platform.isMac() && gateway.isNullOrBlank()) {
                return Result.failure(IllegalStateException("No physical default gateway is available for TUN"))
            }
            setGateway(gateway)
            setPhysicalDevice(physDev)

            // distinct() keeps a blocked address that is also a default route from being added
            // twice.
            applyRoutes((defaultRoutes + blockedSockaddrs).distinct())
            trace.step("asset staging and physical route")

            val xrayArgs = mutableListOf(
                "start-xray-tun",
                xray.absolutePath,
                configFile().absolutePath,
                stateFile().absolutePath,
                logFile().absolutePath,
                File(dir, "geo").absolutePath
            )
            val wantedTunName = if (Platform.isLinux()) ProxyCore.TUN_DEVICE else null
            if (wantedTunName != null) xrayArgs.add(wantedTunName)
            val out = runHelper(xrayArgs).getOrElse { return Result.failure(it) }

            // The helper prints the name of the created tun device on one of its stdout lines.
            val tunName = out.lines()
                .map { it.trim() }
                .filter { it.any { c -> !c.isDigit() } }
                .firstOrNull { it == wantedTunName || it.startsWith("utun") || it.startsWith("tun") || it.startsWith("wwan") }
                ?: run {
                    val head = out.take(200)
                    val tail = if (logFile().exists()) logFile().readText().takeLast(500) else ""
                    runCatching { runHelper(listOf("stop-xray-tun", stateFile().absolutePath)) }
                    return Result.failure(Exception("helper start-xray-tun: no tun device reported. helper stdout: '$head'. log: $tail"))
                }

            setTunDevice(tunName)
            Logger.info("XrayHelper", "xray TUN attached to $tunName (gw=$gateway phys=$physDev server=$bypassAddr)")

            trace.step("TUN creation")
            if (Platform.isMac()) {
                if (!gateway.isNullOrBlank()) {
                    // A null bypass address is passed to the helper as an empty argument.
                    val routeArgs = mutableListOf("route-setup", bypassAddr ?: "", gateway, tunName)
                    routeSetupExtraArgs.forEach { routeArgs.add(it) }
                    // If routing fails, xray is stopped so no TUN is left running. Any error from
                    // that stop is ignored and the routing error is returned.
                    runHelper(routeArgs).onFailure {
                        runCatching { runHelper(listOf("stop-xray-tun", stateFile().absolutePath)) }
                        return Result.failure(it)
                    }
                }
            } else if (Platform.isLinux()) {
                val args = mutableListOf("setup-routes-dns", tunName, "8888", "100")
                if (useFakeDns) args.add("198.18.0.2")
                runHelper(args).onFailure {
                    // Same rollback as on macOS: stop xray and return the route error.
                    runCatching { runHelper(listOf("stop-xray-tun", stateFile().absolutePath)) }
                    return Result.failure(it)
                }
                if (useFakeDns) {
                    // The redirect is recorded only after setup-routes-dns succeeded.
                    setDnsRedirect(true)
                }
            }
            trace.step("routes and Linux DNS")

            if (useFakeDns && !Platform.isLinux()) {
                // A failed dns-set is only logged. The start still succeeds, and the DNS redirect
                // is not recorded.
                val dnsResult = runCatching { runHelper(listOf("dns-set", "198.18.0.2")).getOrThrow() }
                if (dnsResult.isSuccess) setDnsRedirect(true)
                dnsResult.onFailure { Logger.warn("XrayHelper", "dns-set failed: ${it.message}") }
            }
            trace.step("macOS DNS")

            Result.success(tunName)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** xray's config, state and logs, in the user's own data folder. */
    private val workDir get() = File(AppPaths.dataDir, "xray")

    // What the running tunnel was set up with
    private var bypassAddress: String? = null
    private var gateway: String? = null
    private var physicalDevice: String? = null
    private var tunDevice: String? = null
    private var dnsRedirect = false

    /** Routes handed to the helper's route-setup after the tun device. */
    private var routeSetupExtraArgs: List<String> = emptyList()

    /** Local networks stay outside the tunnel. */
    private val defaultRoutes = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16")

    private fun configFile() = File(workDir, "config.json")

    private fun stateFile() = File(workDir, "xray.state")

    private fun logFile() = File(workDir, "xray.log")

    private fun setBypassAddress(address: String?) { bypassAddress = address }

    private fun setGateway(value: String?) { gateway = value }

    private fun setPhysicalDevice(value: String?) { physicalDevice = value }

    private fun setTunDevice(value: String?) { tunDevice = value }

    private fun setDnsRedirect(value: Boolean) { dnsRedirect = value }

    private fun applyRoutes(routes: List<String>) { routeSetupExtraArgs = routes }

    /** The IPv4 address of the host in "host:port" or "[v6]:port", null when it does not resolve. */
    private fun resolveBypassAddress(serverSockaddr: String): String? {
        val host = HostPort.host(serverSockaddr)
        return runCatching { InetAddress.getAllByName(host).firstOrNull { it is Inet4Address }?.hostAddress }.getOrNull()
    }

    /** Sends xray's own error log to the work dir; its stdout goes to the helper's log. */
    private fun rewriteConfig(config: String, dir: File): String {
        val root = JSONObject(config)
        val log = root.optJSONObject("log") ?: JSONObject().also { root.put("log", it) }
        log.put("error", File(dir, "error.log").absolutePath)
        return root.toString()
    }

    /** Copies the bundled geo files into geoDir when they are missing or differ in size. */
    private fun stageGeoAssets(geoDir: File) {
        listOf("geoip.dat", "geosite.dat").map { File(AppPaths.binDir, it) }.filter { it.isFile }.forEach { source ->
            val target = File(geoDir, source.name)
            if (!target.isFile || target.length() != source.length()) source.copyTo(target, overwrite = true)
        }
    }

    private fun findXrayBinary(): File? {
        val name = if (Platform.isWindows()) "xray.exe" else "xray"
        return (listOf(AppPaths.binDir) + System.getenv("PATH").orEmpty().split(File.pathSeparator).map(::File))
            .map { File(it, name) }
            .firstOrNull { it.isFile }
    }

    /** macOS: the default route's gateway and interface. */
    private fun findGatewayPair(): Pair<String?, String?>? = runCatching {
        val out = ProcessBuilder("route", "-n", "get", "default").redirectErrorStream(true).start()
            .inputStream.bufferedReader().readText()
        fun field(name: String) = out.lines().map { it.trim() }.firstOrNull { it.startsWith("$name:") }
            ?.substringAfter(":")?.trim()
        field("gateway") to field("interface")
    }.getOrNull()

    /**
     * Runs the privileged helper: the installed incy-helper on macOS, bin/incy-helper.sh on Linux
     * (through sudo unless already root). Its stdout, or a failure on a non-zero exit.
     */
    private fun runHelper(args: List<String>): Result<String> = runCatching {
        val command = if (Platform.isMac()) {
            listOf("sudo", "-n", "/usr/local/bin/incy-helper") + args
        } else {
            val script = File(AppPaths.binDir, "incy-helper.sh").absolutePath
            (if (System.getProperty("user.name") == "root") listOf(script) else listOf("sudo", "-n", script)) + args
        }
        val errors = File.createTempFile("incy-helper", ".err")
        try {
            val process = ProcessBuilder(command).redirectError(errors).start()
            val out = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                error("helper ${args.first()} timed out")
            }
            check(process.exitValue() == 0) {
                "helper ${args.first()} failed (${process.exitValue()}): ${errors.readText().trim().takeLast(500)}"
            }
            out
        } finally {
            errors.delete()
        }
    }
}
