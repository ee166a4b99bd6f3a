package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import logging.Logger

/**
 * Per-adapter IPv4 DNS servers of Windows, kept in the `NameServer` value of the adapter's
 * Tcpip interface key. An empty value means the servers come from DHCP. Off Windows every
 * call does nothing.
 */
class WindowsDnsNative {
    /** Static DNS servers of the adapter; empty when it uses DHCP. */
    fun getDns(guid: String): List<String> {
        if (!Platform.isWindows()) return emptyList()
        val key = interfaceKey(guid)
        if (!Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, key, NAME_SERVER)) return emptyList()
        return Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, NAME_SERVER)
            .split(',', ' ')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /** Sets the adapter's DNS servers; an empty list returns it to DHCP. Throws when the adapter key is missing. */
    fun setDns(guid: String, servers: List<String>) {
        if (!Platform.isWindows()) return
        val key = interfaceKey(guid)
        if (!Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, key)) error("No Tcpip interface key for $guid")
        Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, NAME_SERVER, servers.joinToString(","))
    }

    private fun interfaceKey(guid: String): String {
        val braced = if (guid.startsWith("{")) guid else "{$guid}"
        return "$INTERFACES\\$braced"
    }

    internal interface Dnsapi : Library {
        fun DnsFlushResolverCache(): Boolean
    }

    companion object {
        private const val TAG = "WinDns"
        private const val NAME_SERVER = "NameServer"
        private const val INTERFACES = "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters\\Interfaces"

        private val dnsapi: Dnsapi by lazy { Native.load("dnsapi", Dnsapi::class.java) }

        /** Empties the Windows DNS resolver cache; true on success, false off Windows. */
        fun flushCache(): Boolean {
            if (!Platform.isWindows()) return false
            val ok = dnsapi.DnsFlushResolverCache()
            if (!ok) Logger.warn(TAG, "DnsFlushResolverCache failed")
            return ok
        }
    }
}
