package llc.itdev.incy.platform

import com.sun.jna.platform.win32.Advapi32Util

/** Tells whether the process runs elevated (as Administrator on Windows). */
object ElevationChecker {
    /** True only on Windows with an elevated token; false elsewhere or when the check fails. */
    fun isElevated(): Boolean {
        if (!Platform.isWindows()) return false
        return runCatching { Advapi32Util.isCurrentProcessElevated() }.getOrDefault(false)
    }
}
