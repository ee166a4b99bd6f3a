/*
 * Serves profiles and a geoip file over local HTTP and runs RoutingAutoUpdater on a temp-file
 * repository. updateProfile takes name and rules from the source url, given as raw JSON or as an
 * onadd link, and keeps the other fields. updateAll downloads due geo files and does not refetch
 * on the next run, even after a failure.
 */
package llc.itdev.incy.service

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.repository.ProfileRepository
import llc.itdev.incy.domain.model.RoutingProfile
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RoutingAutoUpdaterTest {
    @TempDir lateinit var tmp: Path
    /**
     * Requests per path, so a test can check what was fetched and how often.
     */
    private val hits = ConcurrentHashMap<String, Int>()
    private val json = """{"name":"Remote","rules":["domain:new"]}"""
    private lateinit var http: HttpServer
    private lateinit var repo: ProfileRepository
    private lateinit var updater: RoutingAutoUpdater

    private fun url(path: String) = "http://127.0.0.1:${http.address.port}$path"
    private fun stored(id: String) = runBlocking { repo.observeProfiles().first().first { it.id == id } }
    /**
     * Stores the profile through refresh and returns it for later comparison.
     */
    private fun seed(p: RoutingProfile) = p.also { runBlocking { repo.refresh(it) } }

    @BeforeEach
    fun setUp() {
        val bodies = mapOf(
            "/p.json" to json,
            "/dl" to "incy://routing/onadd/" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray()),
            "/geoip.dat" to "GEO",
        )
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.path
                hits.merge(path, 1, Int::plus)
                val body = bodies[path]?.toByteArray()
                // Unknown paths get 404, and a length of -1 tells HttpServer there is no body.
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { ex.responseBody.write(it) }
                ex.close()
            }
            start()
        }
        repo = ProfileRepository(File(tmp.toFile(), "routing_profiles.json"))
        updater = RoutingAutoUpdater(repo)
    }

    @AfterEach
    fun tearDown() = http.stop(0)

    @Test
    fun updateProfileReplacesRulesOnly() = runBlocking {
        for (path in listOf("/p.json", "/dl")) {
            val p = seed(RoutingProfile(name = "Old", rules = listOf("old"), sourceUrl = url(path), geoipFile = "/x/geoip.dat"))
            updater.updateProfile(p)
            val s = stored(p.id)
            assertEquals(listOf("domain:new"), s.rules, path)
            assertEquals("Remote", s.name)
            assertEquals(p.sourceUrl, s.sourceUrl)
            assertEquals("/x/geoip.dat", s.geoipFile)
        }
        val moved = seed(RoutingProfile(name = "Old", rules = listOf("old"), sourceUrl = url("/elsewhere")))
        // A copy whose sourceUrl differs from the stored one leaves the stored profile as it was.
        updater.updateProfile(moved.copy(sourceUrl = url("/p.json")))
        assertEquals(moved, stored(moved.id))
    }

    @Test
    fun updateAllDownloadsDueGeoAndThrottlesFailures() = runBlocking {
        val good = seed(RoutingProfile(name = "g", geoipUrl = url("/geoip.dat")))
        val bad = seed(RoutingProfile(name = "b", geoipUrl = url("/missing")))
        updater.updateAll()
        val s = stored(good.id)
        assertEquals("GEO", File(s.geoipFile!!).readText())
        assertTrue(s.nextCheck!! > System.currentTimeMillis())
        // The failed download leaves the profile untouched. The hit counts still show that the
        // second updateAll fetched neither path again.
        assertEquals(bad, stored(bad.id))
        updater.updateAll()
        assertEquals(mapOf("/geoip.dat" to 1, "/missing" to 1), hits.toMap())
    }
}
