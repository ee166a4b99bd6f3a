package llc.itdev.incy.util

object HostNormalizer {
    /** "[2001:db8::1]" gives "2001:db8::1", "Example.COM." gives "example.com". */
    fun normalize(host: String): String =
        host.trim().removePrefix("[").removeSuffix("]").trimEnd('.').lowercase()
}
