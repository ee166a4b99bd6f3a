/*
 * Lists the host:port targets that the config's observatories probe. It reads the subjectSelector
 * prefixes of both observatory sections, matches each outbound's tag against them, and formats the
 * first server address of every match. Outbounds missing a tag, settings, address or positive port
 * are skipped, and duplicates are removed.
 */
package llc.itdev.incy.service

import llc.itdev.incy.util.HostPort
import org.json.JSONArray
import org.json.JSONObject

object ObservatoryParser {
    /** host:port of each outbound whose tag starts with a subjectSelector of the observatories. */
    fun parseTargets(json: String): List<String> {
        val root = JSONObject(json)
        // A missing section adds no prefixes. With no prefixes at all, no tag matches and the
        // result is empty.
        val selectors = listOf("observatory", "burstObservatory").flatMap { key ->
            root.optJSONObject(key)?.optJSONArray("subjectSelector").strings()
        }
        val outbounds = root.optJSONArray("outbounds") ?: return emptyList()
        return (0 until outbounds.length()).mapNotNull { i ->
            val outbound = outbounds.optJSONObject(i) ?: return@mapNotNull null
            val tag = outbound.optString("tag")
            if (tag.isEmpty() || selectors.none { tag.startsWith(it) }) return@mapNotNull null
            val settings = outbound.optJSONObject("settings") ?: return@mapNotNull null
            // vnext is used before servers, and only the first entry counts.
            val server = (settings.optJSONArray("vnext") ?: settings.optJSONArray("servers"))?.optJSONObject(0)
                ?: return@mapNotNull null
            val host = server.optString("address").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val port = server.optInt("port", -1).takeIf { it > 0 } ?: return@mapNotNull null
            // An IPv6 host is bracketed, e.g. "2001:db8::1" with 443 gives "[2001:db8::1]:443".
            HostPort.join(host, port)
        }.distinct()
    }

    /**
     * Empty strings are dropped because startsWith("") would match every tag.
     */
    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
}
