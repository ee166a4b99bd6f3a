/*
 * Refreshes routing profiles in the background from their source URLs. start launches one
 * coroutine that waits 15 seconds and then runs updateAll every 30 minutes while active. updateAll
 * reads one snapshot of the stored profiles, saves the ones reported as due through a throttle,
 * then refetches each remote auto-update profile with updateProfile. updateProfile downloads the
 * source, unwraps a nested deep link, parses the rules and writes them back merged with the stored
 * copy. Each failure is logged and the loop keeps running.
 */
package llc.itdev.incy.service

import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import llc.itdev.incy.data.repository.ProfileRepository
import llc.itdev.incy.domain.model.RoutingProfile

class RoutingAutoUpdater(private val dataSource: ProfileRepository) {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and IO suits the blocking
     * URL reads below.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null
    private val throttle = UpdateThrottle()

    fun start() {
        // Stops a second loop from starting; a finished or cancelled job lets start launch a new
        // one.
        if (job?.isActive == true) return
        println("[RoutingAutoUpdater] Starting")
        job = scope.launch {
            // Initial delay
            delay(15_000)
            while (isActive) {
                updateAll()
                // Update every 30 minutes
                delay(30 * 60_000)
            }
        }
    }

    suspend fun updateAll() {
        try {
            // first() takes one snapshot of the flow, so profiles added during the cycle wait for
            // the next one.
            val profiles = dataSource.observeProfiles().first()
            val autoUpdateProfiles = profiles.filter { it.autoUpdate && it.remote }
            val due = profiles.filter { profile -> profile.isDue() }
            // The throttle gets the full set of due keys before any key is acquired.
            throttle.replaceAll(due.map { profileKey(it) }.toSet())
            due.forEach { profile ->
                coroutineContext.ensureActive()
                val key = profileKey(profile)
                if (!throttle.tryAcquire(key)) return@forEach
                val result = dataSource.save(profile, true)
                // A successful save releases the key and a failed one is passed to fail.
                if (result.isSuccess) throttle.release(key) else throttle.fail(key)
            }

            println("[RoutingAutoUpdater] Checking ${autoUpdateProfiles.size} profiles for updates")

            for (profile in autoUpdateProfiles) {
                // Each profile has its own try, so one failure does not stop the rest.
                try {
                    updateProfile(profile)
                } catch (e: Exception) {
                    println("[RoutingAutoUpdater] Failed to update '${profile.name}': ${e.message}")
                }
            }
        } catch (e: Exception) {
            println("[RoutingAutoUpdater] Update cycle failed: ${e.message}")
        }
    }

    suspend fun updateProfile(profile: RoutingProfile) {
        // A null sourceUrl throws here, and the caller logs it as a failed update.
        val sourceUrl = profile.sourceUrl!!
        // Turns ".../blob/refs/heads/main/x" into ".../blob/main/x" so the regex below sees a
        // single branch segment.
        val rawUrl = sourceUrl.replace("/refs/heads/", "/")
        
        // Convert GitHub blob URL to raw URL if needed
        val match = Regex("https?://github\\.com/([^/]+)/([^/]+)/blob/([^/]+)/(.+)").matchEntire(rawUrl)
        val finalUrl = if (match != null) {
            val (owner, repo, branch, path) = match.destructured
            "https://raw.githubusercontent.com/$owner/$repo/$branch/$path"
        } else {
            rawUrl
        }
        
        // Fetch the routing data from the source URL
        val content = URL(finalUrl).readBytes().toString(Charsets.UTF_8).trim()

        // Unwrap a nested deep link to get the routing data
        val linkContent = if (content.lowercase().startsWith("incy://")) {
            println("[RoutingAutoUpdater] Content is a nested deep link, extracting routing data")
            val dlPrefixes = listOf(
                "://routing/onadd/",
                "://routing/add/",
                "://onadd/",
                "://routing/"
            )
            dlPrefixes.firstNotNullOfOrNull { prefix ->
                content.lowercase().indexOf(prefix.lowercase()).takeIf { it >= 0 }?.let { index ->
                    content.substring(index + prefix.length).trim().takeIf(String::isNotEmpty)
                }
            } ?: return
        } else {
            content
        }

        // Link format is tried before plain text, and the method returns if neither parses.
        val fetched = RoutingProfile.parseFromLink(linkContent)
            ?: RoutingProfile.parseFromText(linkContent)
            ?: return

        // Reads the store again after the download and returns if the profile was deleted or its
        // sourceUrl changed meanwhile, so a stale fetch is not written.
        val currentProfile = dataSource.observeProfiles().first()
            .firstOrNull { it.id == profile.id } ?: return
        if (currentProfile.sourceUrl != profile.sourceUrl) return

        // A stored provider name is kept, with the label defaulting to "Provider"; if withSource
        // returns null the fetched profile is used as is.
        val merged = when {
            currentProfile.providerName != null -> {
                fetched.withSource(
                    providerName = currentProfile.providerName,
                    providerLabel = currentProfile.providerLabel ?: "Provider",
                    lastSuccess = currentProfile.lastSuccess
                ) ?: fetched
            }
            else -> fetched
        }

        // Identity, version, local geo files, remarks and check times come from the stored copy;
        // the remaining fields come from the fetched profile.
        val updatedProfile = merged.copy(
            id = profile.id,
            sourceUrl = currentProfile.sourceUrl,
            version = currentProfile.version,
            updatedAt = System.currentTimeMillis(),
            geoipFile = currentProfile.geoipFile,
            geositeFile = currentProfile.geositeFile,
            remarks = currentProfile.remarks,
            lastModified = currentProfile.lastModified,
            lastSuccess = currentProfile.lastSuccess,
            nextCheck = currentProfile.nextCheck
        )

        dataSource.refresh(updatedProfile)
        println("[RoutingAutoUpdater] Updated '${updatedProfile.name}' from URL")
        // Saves again only when a geo URL changed or is set without a local file; errors there are
        // logged and leave the refresh in place.
        if (
            currentProfile.geoipUrl != updatedProfile.geoipUrl ||
            currentProfile.geositeUrl != updatedProfile.geositeUrl ||
            (!updatedProfile.geoipUrl.isNullOrBlank() && currentProfile.geoipFile == null) ||
            (!updatedProfile.geositeUrl.isNullOrBlank() && currentProfile.geositeFile == null)
        ) {
            try {
                dataSource.save(updatedProfile)
            } catch (e: Exception) {
                println("[RoutingAutoUpdater] Failed to download geo files: ${e.message}")
            }
        }
    }

    /**
     * The key holds the id and both geo URLs, so changing either URL gives the profile a new key.
     */
    private fun profileKey(profile: RoutingProfile): String = "${profile.id}|${profile.geoipUrl}|${profile.geositeUrl}"
}
