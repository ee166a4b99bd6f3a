package llc.itdev.incy.net

import com.sun.jna.ptr.LongByReference
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.core.IncycoreLoader
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.util.HostPort

/** Measures how long a server takes to answer, in one of the ping modes. */
object ConnectionTester {
    /** host → IP for the hosts that resolve. */
    fun resolveHosts(hosts: List<String>): Map<String, String> =
        hosts.distinct().mapNotNull { host ->
            runCatching { host to InetAddress.getByName(host).hostAddress }.getOrNull()
        }.toMap()

    /**
     * The delay in ms, or null when the server does not answer in time. Modes: `tcp` (default)
     * connects to serverName:port; `proxy_get` and `proxy_head` send a GET or HEAD of testUrl
     * through the HTTP proxy at target; `incy` asks the core library.
     */
    suspend fun measureDelay(
        address: String,
        port: Int,
        uuid: String,
        rawConfig: String?,
        timeout: Int,
        serverName: String,
        mode: String,
        target: String,
        testUrl: String
    ): Int? = withContext(Dispatchers.IO) {
        runCatching {
            when (mode) {
                "proxy_get" -> httpDelay(target, testUrl, "GET", timeout)
                "proxy_head" -> httpDelay(target, testUrl, "HEAD", timeout)
                "incy" -> coreDelay(rawConfig, target, testUrl, timeout)
                else -> timed { Socket().use { it.connect(InetSocketAddress(serverName, port), timeout) } }
            }
        }.getOrNull()
    }

    private fun httpDelay(proxy: String, testUrl: String, method: String, timeout: Int): Int? {
        val proxyAddress = Proxy(Proxy.Type.HTTP, InetSocketAddress(HostPort.host(proxy), HostPort.port(proxy)))
        return timed {
            val connection = URL(testUrl).openConnection(proxyAddress) as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            try {
                check(connection.responseCode in 200..399) { "HTTP ${connection.responseCode}" }
            } finally {
                connection.disconnect()
            }
        }
    }

    /** The core pings the server of rawConfig, or the observatory target without one. */
    private fun coreDelay(rawConfig: String?, target: String, testUrl: String, timeout: Int): Int? {
        val lib = IncycoreLoader.loadLibrary(File(AppPaths.binDir, System.mapLibraryName("incycore")).path)
        val delay = LongByReference()
        val error = IncycoreLoader.takeString(
            if (rawConfig != null) lib.IncycorePingConfig(rawConfig, timeout, testUrl, "", delay)
            else lib.IncycorePingProxy(timeout, testUrl, target, delay)
        )
        return if (error == null && delay.value > 0) delay.value.toInt() else null
    }

    private fun timed(block: () -> Unit): Int {
        val start = System.nanoTime()
        block()
        return ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)
    }
}
