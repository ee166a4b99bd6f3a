package llc.itdev.incy.ping

import llc.itdev.incy.service.StatsService

/** Queries the stats service and ignores the result. */
internal object ServiceRunner {
    suspend fun run() {
        // The Result is discarded, so a false or failed check goes unnoticed.
        StatsService.checkRunning()
    }
}
