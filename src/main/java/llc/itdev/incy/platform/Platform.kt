/*
 * Detects the operating system once by matching the prefix of the lowercased os.name property.
 */
package llc.itdev.incy.platform

object Platform {
    private val osName = System.getProperty("os.name").orEmpty().lowercase()

    fun isWindows(): Boolean = osName.startsWith("windows")

    fun isMac(): Boolean = osName.startsWith("mac")

    fun isLinux(): Boolean = osName.startsWith("linux")
}
