/*
 * Merges ten source flows into one stream of StatsSnapshot values by position, emitting again
 * whenever any source emits, once every source has emitted at least once; each value is cast to
 * the type its slot expects.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class StatsSnapshotFlow(private val flows: Array<Flow<Any?>>) : Flow<StatsSnapshot> {
    override suspend fun collect(collector: FlowCollector<StatsSnapshot>) {
        // Slot order must match the source array; a value of the wrong type throws
        // ClassCastException during collection.
        combine(*flows) { array ->
            StatsSnapshot(
                todayMs = array[0] as Long,
                goalMs = array[1] as Long,
                weekMs = array[2] as Long,
                sessionCount = array[3] as Int,
                totalTimeMs = array[4] as Long,
                longestMs = array[5] as Long,
                streak = array[6] as Long,
                weekData = array[7] as List<DayEntry>,
                topLabel = array[8] as String?,
                record = array[9] as Long?
            )
        }.collect(collector)
    }
}
