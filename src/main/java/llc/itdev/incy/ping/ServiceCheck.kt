package llc.itdev.incy.ping

import llc.itdev.incy.service.StatsService

/** Returns the stats service's check result. */
internal object ServiceCheck {
    suspend fun run(): Result<Boolean> {
        // The Result is passed through unchanged, so callers must handle failure themselves.
        return StatsService.checkRunning()
    }
}
