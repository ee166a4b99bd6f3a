package llc.itdev.incy.data.repository

import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import llc.itdev.incy.data.local.JsonFileStore
import llc.itdev.incy.domain.model.RoutingProfile

/** Routing profiles, kept in one JSON file; their geo files go to geo/ beside it. */
class ProfileRepository(file: File) {
    private val store = JsonFileStore(file, ListSerializer(RoutingProfile.serializer()), emptyList())
    private val geoDir = File(file.parentFile, "geo")

    fun observeProfiles(): Flow<List<RoutingProfile>> = store.data

    /**
     * Downloads the geo files whose URL is set when forced, missing or changed, then stores the
     * profile. A failed download stores nothing and gives a failure.
     */
    suspend fun save(profile: RoutingProfile, force: Boolean = false): Result<RoutingProfile> = withContext(Dispatchers.IO) {
        runCatching {
            val stored = store.data.value.firstOrNull { it.id == profile.id }
            val geoip = fetchGeo(profile.geoipUrl, profile.geoipFile, stored?.geoipUrl, "geoip", profile.id, force)
            val geosite = fetchGeo(profile.geositeUrl, profile.geositeFile, stored?.geositeUrl, "geosite", profile.id, force)
            val fetched = geoip.second || geosite.second
            val now = System.currentTimeMillis()
            val updated = profile.copy(
                geoipFile = geoip.first,
                geositeFile = geosite.first,
                lastSuccess = if (fetched) now else profile.lastSuccess,
                nextCheck = if (fetched) now + CHECK_INTERVAL_MS else profile.nextCheck
            )
            refresh(updated)
            updated
        }
    }

    /** Stores the profile as it is. */
    suspend fun refresh(profile: RoutingProfile) {
        store.update { list ->
            if (list.any { it.id == profile.id }) list.map { if (it.id == profile.id) profile else it } else list + profile
        }
    }

    /** The file to use and whether it was downloaded now. */
    private fun fetchGeo(url: String?, file: String?, storedUrl: String?, kind: String, id: String, force: Boolean): Pair<String?, Boolean> {
        if (url.isNullOrBlank()) return file to false
        if (!force && file != null && File(file).isFile && storedUrl == url) return file to false
        val target = File(geoDir, "$id-$kind.dat")
        geoDir.mkdirs()
        target.writeBytes(URL(url).readBytes())
        return target.path to true
    }

    private companion object {
        const val CHECK_INTERVAL_MS = 24 * 60 * 60_000L
    }
}
