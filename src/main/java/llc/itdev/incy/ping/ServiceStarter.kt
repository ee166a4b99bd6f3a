package llc.itdev.incy.ping

import llc.itdev.incy.service.StartupService

/** Starts the startup service; any failure is ignored. */
internal object ServiceStarter {
    suspend fun run() {
        // runCatching also catches CancellationException, so cancellation during start is
        // swallowed too.
        runCatching { StartupService.start() }
    }
}
