package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * The usage-tracking record: sessionStart is the start of the running session (null while
 * paused), dailyMs the tracked time per day keyed by ISO date.
 */
@Serializable
data class UsageState(
    val sessionStart: Long? = null,
    val dailyMs: Map<String, Long> = emptyMap(),
    val sessionCount: Int = 0,
    val longestSessionMs: Long = 0,
    val dailyGoalMs: Long = 60 * 60_000L,
)
