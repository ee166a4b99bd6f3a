package llc.itdev.incy.ping

import llc.itdev.incy.platform.AutostartManager

/** Applies the autostart setting and verifies that it took effect. */
internal object AutostartEnabler {
    suspend fun run(enabled: Boolean) {
        AutostartManager.setEnabled(enabled)
        // The state is read back after setting; a mismatch throws IllegalStateException.
        check(AutostartManager.isEnabled() == enabled) { "OS autostart verification failed" }
    }
}
