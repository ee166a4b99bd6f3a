/*
 * Reads a WireGuard-style INI config in one pass, tracking the current section, and builds a
 * VLESSConfig for the AmneziaWG protocol from the peer endpoint. parseConfig drives the scan,
 * using parseKeyValue for key lines and parseEndpoint to split the endpoint into host and port.
 * The whole trimmed text is kept as rawLink, and every rejection is raised as ConfigException.
 */
package llc.itdev.incy.data.parser

import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig

object WireGuardConfigParser {
    class ConfigException(message: String) : Exception(message)

    fun parseConfig(
        content: String,
        defaultName: String? = null,
        defaultCountry: String?
    ): VLESSConfig {
        val trimmed = content.trim()
        if (trimmed.isEmpty()) throw ConfigException("Empty config")

        /**
         * section holds the lowercased name of the last header seen; keys that come before any
         * header have an empty section and are ignored.
         */
        var section = ""
        var hasInterface = false
        var hasPeer = false
        var endpoint: String? = null
        var commentName: String? = null

        trimmed.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEach
            if (line.startsWith("#") || line.startsWith(";")) {
                // A comment may carry a "Name = ..." entry
                parseKeyValue(line.trimStart('#', ';', ' '))?.let { (key, value) ->
                    if (key.equals("name", ignoreCase = true) && value.isNotBlank()) {
                        // A later Name comment overwrites an earlier one, so the last non-blank
                        // one wins.
                        commentName = value
                    }
                }
                return@forEach
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                // trim removes every bracket at both ends, so "[Peer]" and "[[peer]]" both become
                // "peer".
                section = line.trim('[', ']').lowercase()
                when (section) {
                    "interface" -> hasInterface = true
                    "peer" -> hasPeer = true
                }
                return@forEach
            }
            parseKeyValue(line)?.let { (key, value) ->
                if (section == "peer" && key.equals("endpoint", ignoreCase = true)) {
                    // With several [Peer] sections, the last Endpoint found wins, because each
                    // match overwrites the previous one.
                    endpoint = value
                }
            }
        }

        if (!hasInterface) throw ConfigException("Missing [Interface] section")
        if (!hasPeer) throw ConfigException("Missing [Peer] section")
        val endpointValue = endpoint?.takeIf(String::isNotBlank)
            ?: throw ConfigException("Missing Peer Endpoint")
        val (address, port) = parseEndpoint(endpointValue.trim())
            ?: throw ConfigException("Malformed Endpoint: $endpointValue")

        return VLESSConfig(
            name = defaultName?.takeIf(String::isNotBlank) ?: commentName ?: address,
            address = address,
            port = port,
            protocol = ProxyProtocol.AMNEZIAWG,
            security = "amnezia",
            network = "none",
            rawLink = trimmed,
            country = defaultCountry
        )
    }

    /**
     * Splits at the first '=', so "Key = a=b" gives key "Key" and value "a=b"; a line with no '='
     * or with an empty key gives null.
     */
    private fun parseKeyValue(line: String): Pair<String, String>? {
        val separator = line.indexOf('=')
        if (separator < 0) return null
        val key = line.substring(0, separator).trim()
        val value = line.substring(separator + 1).trim()
        return if (key.isEmpty()) null else key to value
    }

    // Accepts "[ipv6]:port" or "host:port"
    private fun parseEndpoint(value: String): Pair<String, Int>? {
        // For "[::1]:51820" the host is the text inside the brackets, "::1", and the port is
        // 51820.
        if (value.startsWith("[")) {
            val close = value.indexOf(']')
            if (close < 0) return null
            val host = value.substring(1, close)
            val rest = value.substring(close + 1)
            if (!rest.startsWith(":")) return null
            return rest.substring(1).toIntOrNull()?.let { host to it }
        }

        val last = value.lastIndexOf(':')
        // Exactly one colon is required, so an unbracketed IPv6 form such as "::1:51820" is
        // rejected.
        if (last < 0 || value.indexOf(':') != last) return null
        val host = value.substring(0, last)
        val port = value.substring(last + 1).toIntOrNull() ?: return null
        // The port must be 1..65535 and the host non-empty, so "host:0" and ":51820" both give
        // null.
        return if (host.isEmpty() || port <= 0 || port >= 65536) null else host to port
    }
}
