package llc.itdev.incy.ping

import llc.itdev.incy.platform.AutostartManager

/** Returns null if the autostart state cannot be read. */
internal object AutostartQuery {
    suspend fun run(): Boolean? {
        // Null means unreadable, not disabled; runCatching also swallows cancellation here.
        return runCatching { AutostartManager.isEnabled() }.getOrNull()
    }
}
