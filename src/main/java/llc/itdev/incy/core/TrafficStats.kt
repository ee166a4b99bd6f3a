/*
 * Adds up a JSON array of named counters into total sent and received bytes. It skips anything
 * that is not an outbound traffic counter or that belongs to an internal outbound tag.
 */
package llc.itdev.incy.core

import org.json.JSONArray

object TrafficStats {
    // Sums uplink and downlink bytes of "outbound>>>tag>>>traffic>>>direction" counters
    fun parseTraffic(json: String): Pair<Long, Long> {
        val array = JSONArray(json)
        var tx = 0L
        var rx = 0L
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val parts = item.optString("name").split(">>>")
            if (parts.size != 4 || parts[0] != "outbound" || parts[2] != "traffic") continue
            if (parts[1] in internalOutbounds) continue
            // Negative values count as zero, so uplink 500 and -20 give tx 500.
            val value = item.optLong("value").coerceAtLeast(0)
            when (parts[3]) {
                "uplink" -> tx += value
                "downlink" -> rx += value
            }
        }
        return tx to rx
    }

    private val internalOutbounds = setOf("api", "api-out")
}
