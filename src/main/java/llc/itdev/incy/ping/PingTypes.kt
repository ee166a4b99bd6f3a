package llc.itdev.incy.ping

import llc.itdev.incy.domain.model.VLESSConfig

/** One probe: name is the config id, address the host:port probed, burst an observatory target. */
data class ProbeTarget(val name: String, val config: VLESSConfig, val address: String, val burst: Boolean)

data class DayEntry(val label: String, val ms: Long, val goalMs: Long)

data class StatsSnapshot(
    val todayMs: Long = 0,
    val goalMs: Long = 0,
    val weekMs: Long = 0,
    val sessionCount: Int = 0,
    val totalTimeMs: Long = 0,
    val longestMs: Long = 0,
    val streak: Long = 0,
    val weekData: List<DayEntry> = emptyList(),
    val topLabel: String? = null,
    val record: Long? = null
)
