package llc.itdev.incy.service

import java.io.File
import llc.itdev.incy.data.repository.ProfileRepository
import llc.itdev.incy.platform.AppPaths

/** What the app does at launch. */
object StartupService {
    suspend fun start() {
        // Crash recovery of an earlier Windows tunnel; both do nothing elsewhere.
        WindowsTunnelService.recoverDns()
        WindowsTunnelService.sweepOrphanAdapters()
        RoutingAutoUpdater(ProfileRepository(File(AppPaths.dataDir, "routing_profiles.json"))).start()
    }
}
