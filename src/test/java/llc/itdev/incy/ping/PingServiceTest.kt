/*
 * Runs pingAll in four modes against local targets and checks the pings stored in the repository.
 * A loopback listener and an HTTP server answering 204 are reachable, while a closed port is not.
 * Incy mode adds a server whose observatory chooses among two outbounds.
 */
package llc.itdev.incy.ping

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.repository.ServerRepository
import llc.itdev.incy.domain.model.VLESSConfig
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PingServiceTest {
    private fun out(tag: String, port: Int) =
        """{"tag":"$tag","protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$port}]}}"""

    @Test
    fun pingAllStoresResultsPerMode(@TempDir tmp: Path) = runBlocking {
        val repo = ServerRepository(File(tmp.toFile(), "servers.json"))
        val service = PingService(repo)
        val open = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val closed = ServerSocket(0).run { localPort.also { close() } }
        val methods = CopyOnWriteArrayList<String>()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { methods += it.requestMethod; it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        val url = "http://127.0.0.1:${http.address.port}/generate_204"
        try {
            for (mode in listOf("tcp", "proxy_get", "proxy_head", "incy")) {
                // The proxy modes fetch the test url, so their good server points at the HTTP
                // server.
                val port = if (mode.startsWith("proxy")) http.address.port else open.localPort
                fun cfg(p: Int, raw: String = """{"outbounds":[${out("proxy", p)}]}""") =
                    VLESSConfig(name = mode, address = "127.0.0.1", port = p, rawConfig = raw).also(repo::add)
                val ok = cfg(port)
                val bad = cfg(closed)
                // Port 1 is only the listed port. The selector proxy covers proxy-a, which is
                // closed, and proxy-b, which is open, and the ping must still be positive.
                val obs = if (mode != "incy") null else cfg(1, """{"observatory":{"subjectSelector":["proxy"]},"outbounds":[${out("proxy-a", closed)},${out("proxy-b", open.localPort)}]}""")
                service.pingAll(listOfNotNull(ok, bad, obs), mode, timeoutMs = 2000, testUrl = url)
                val pings = repo.servers.value.associate { it.id to it.ping }
                assertTrue(pings[ok.id]!! > 0, mode)
                assertEquals(-1, pings[bad.id], mode)
                if (obs != null) assertTrue(pings[obs.id]!! > 0)
                assertEquals(emptySet<String>(), service.activeJobs.value, mode)
            }
            // One request each, GET from proxy_get and HEAD from proxy_head, and none from any
            // other mode.
            assertEquals(listOf("GET", "HEAD"), methods)
        } finally {
            http.stop(0)
            open.close()
        }
    }
}
