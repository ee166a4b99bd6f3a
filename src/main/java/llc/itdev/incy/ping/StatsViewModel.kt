/*
 * Mirrors stored usage statistics into a single StatsSnapshot stream for a stats screen and passes
 * pause and resume requests to preferences. At construction, one coroutine per preference flow
 * copies each value into its own MutableStateFlow, and one more coroutine builds placeholder week
 * entries. StatsSnapshotFlow combines those ten state flows into snapshot, while state comes
 * straight from StatsService.
 */
package llc.itdev.incy.ping

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.UsageState
import llc.itdev.incy.service.StatsService

class StatsViewModel(
    private val preferences: PreferencesManager
) {
    /**
     * SupervisorJob keeps one failing collector from cancelling the other coroutines launched
     * here.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    val state: StateFlow<UsageState> = StatsService.usageState()

    private val _sessionTime = MutableStateFlow(0L)
    private val _dailyGoal = MutableStateFlow(0L)
    private val _weekTime = MutableStateFlow(0L)
    private val _sessionCount = MutableStateFlow(0)
    private val _totalTime = MutableStateFlow(0L)
    private val _longestSession = MutableStateFlow(0L)
    private val _streak = MutableStateFlow(0L)
    private val _label = MutableStateFlow<String?>(null)
    private val _record = MutableStateFlow<Long?>(null)
    private val _weekDays = MutableStateFlow<List<DayEntry>>(emptyList())

    /**
     * The array order fixes each value's snapshot slot, so _weekDays must stay eighth, before
     * _label and _record. Combining starts with the first subscriber and then keeps running; until
     * then readers get the default StatsSnapshot().
     */
    val snapshot: StateFlow<StatsSnapshot> = StatsSnapshotFlow(
        arrayOf(
            _sessionTime, _dailyGoal, _weekTime, _sessionCount,
            _totalTime, _longestSession, _streak, _weekDays, _label, _record
        )
    ).stateIn(scope, SharingStarted.Lazily, StatsSnapshot())

    init {
        scope.launch {
            preferences.observeSessionTime().collect { _sessionTime.value = it }
        }
        scope.launch {
            preferences.observeDailyGoal().collect { _dailyGoal.value = it }
        }
        scope.launch {
            preferences.observeWeekTime().collect { _weekTime.value = it }
        }
        scope.launch {
            preferences.observeSessionCount().collect { _sessionCount.value = it }
        }
        scope.launch {
            preferences.observeTotalTime().collect { _totalTime.value = it }
        }
        scope.launch {
            preferences.observeLongestSession().collect { _longestSession.value = it }
        }
        scope.launch {
            preferences.observeStreak().collect { _streak.value = it }
        }
        scope.launch {
            preferences.observeLabel().collect { _label.value = it }
        }
        scope.launch {
            preferences.observeRecord().collect { _record.value = it }
        }

        // Empty entries for the last seven days, oldest first, labelled with short Russian day names
        scope.launch {
            val calendar = Calendar.getInstance()
            val dayNameFormat = SimpleDateFormat("EE", Locale.forLanguageTag("ru"))
            val days = mutableListOf<DayEntry>()

            for (offset in 0 until 7) {
                // Offset 0 keeps today; each later offset steps back one more day, so offsets 0 to
                // 6 cover today down to six days ago.
                val daysAgo = if (offset == 0) 0 else -1
                calendar.add(Calendar.DAY_OF_YEAR, daysAgo)
                val dayLabel = dayNameFormat.format(calendar.time).uppercase()
                // Inserting at index 0 reverses the walk, leaving today last; both numeric fields
                // start at zero.
                days.add(0, DayEntry(dayLabel, 0L, 0L))
            }

            _weekDays.value = days
        }
    }

    /**
     * Returns at once; the pause is recorded later on the main-dispatcher scope.
     */
    fun pauseTracking() {
        scope.launch {
            preferences.recordPause()
        }
    }

    fun resumeTracking() {
        scope.launch {
            preferences.recordResume()
        }
    }
}
