package llc.itdev.incy.util

/** "host:port" addresses, with an IPv6 host in brackets. */
object HostPort {
    fun join(host: String, port: Int): String = if (':' in host) "[$host]:$port" else "$host:$port"

    /** The host of "host:port" or "[v6]:port", without brackets. */
    fun host(value: String): String =
        if (value.startsWith("[")) value.substringBefore("]").removePrefix("[") else value.substringBeforeLast(":")

    fun port(value: String): Int = value.substringAfterLast(":").toInt()
}
