/*
 * Turns two upstream sources into narrow flows of single values. Settings arrive as a flow of
 * Preferences snapshots, and each settings property maps that flow to one field. Usage figures
 * come from StatsService: each observe function passes its usage state through usage(), which
 * pairs the state with the current date. The private helpers at the bottom add any running session
 * to today's stored total. Pause and resume calls go straight to StatsService.
 */
package llc.itdev.incy.data.local

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable
import llc.itdev.incy.domain.model.UsageState
import llc.itdev.incy.service.StatsService

/**
 * The constructor flow is only read by the property initializers below, so it is not kept as a
 * field.
 */
class PreferencesManager(preferencesFlow: Flow<Preferences>) {

    // Snapshot of the stored settings; each flow below exposes one field of it
    @Serializable
    data class Preferences(
        val primaryValue: String,
        val values: List<String>,
        val primaryFlag: Boolean,
        val secondaryValue: String,
        val secondaryFlag: Boolean,
        val tertiaryFlag: Boolean,
        val otherValues: List<String> = emptyList(),
        val thirdValues: List<String> = emptyList()
    ) {
        fun flagValue(): Boolean = primaryFlag

        fun stringValue(): String = primaryValue

        fun secondStringValue(): String = secondaryValue

        /**
         * Turning the list into a set drops repeated entries and their order.
         */
        fun stringSet(): Set<String> = values.toSet()

        fun otherStringSet(): Set<String> = otherValues.toSet()

        fun thirdStringSet(): Set<String> = thirdValues.toSet()
    }

    val primaryValue: Flow<String> = preferencesFlow.map { preferences ->
        preferences.primaryValue
    }

    val values: Flow<List<String>> = preferencesFlow.map { preferences ->
        preferences.values
    }

    val primaryFlag: Flow<Boolean> = preferencesFlow.map { preferences ->
        preferences.primaryFlag
    }

    val secondaryValue: Flow<String> = preferencesFlow.map { preferences ->
        preferences.secondaryValue
    }

    val secondaryFlag: Flow<Boolean> = preferencesFlow.map { preferences ->
        preferences.secondaryFlag
    }

    val tertiaryFlag: Flow<Boolean> = preferencesFlow.map { preferences ->
        preferences.tertiaryFlag
    }

    // Usage tracking, derived from the StatsService record

    fun observeSessionTime(): Flow<Long> = usage { state, today -> dayMs(state, today) }

    fun observeDailyGoal(): Flow<Long> = usage { state, _ -> state.dailyGoalMs }

    /**
     * Sums seven days: today and the six before it. With 10 minutes today and 5 minutes six days
     * ago it gives 15 minutes; a day seven days back is left out.
     */
    fun observeWeekTime(): Flow<Long> = usage { state, today -> (0L..6L).sumOf { dayMs(state, today.minusDays(it)) } }

    fun observeSessionCount(): Flow<Int> = usage { state, _ -> state.sessionCount }

    /**
     * The running session is added once, on top of all stored days, in the same way that dayMs
     * counts it toward today only.
     */
    fun observeTotalTime(): Flow<Long> = usage { state, today -> state.dailyMs.values.sum() + running(state, today) }

    /**
     * The session still running can beat the stored longest value, so its live length is compared
     * too. While paused, sessionMs is 0 and the stored value wins.
     */
    fun observeLongestSession(): Flow<Long> = usage { state, _ -> maxOf(state.longestSessionMs, sessionMs(state)) }

    /** Days in a row, up to today, with tracked time. */
    fun observeStreak(): Flow<Long> = usage { state, today ->
        generateSequence(today) { it.minusDays(1) }.takeWhile { dayMs(state, it) > 0 }.count().toLong()
    }

    /** Short day name of the best day this week, null when nothing was tracked. */
    fun observeLabel(): Flow<String?> = usage { state, today ->
        (0L..6L).map { today.minusDays(it) }.filter { dayMs(state, it) > 0 }.maxByOrNull { dayMs(state, it) }
            ?.let { day -> dayNameFormat.format(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant())).uppercase() }
    }

    /** The best day's time, null when nothing was tracked. */
    fun observeRecord(): Flow<Long?> = usage { state, today ->
        (state.dailyMs.keys.map(LocalDate::parse) + today).maxOf { dayMs(state, it) }.takeIf { it > 0 }
    }

    suspend fun recordPause() = StatsService.pause()

    suspend fun recordResume() = StatsService.resume()

    /**
     * The pattern EE gives the short day name in the Russian locale; observeLabel uppercases it.
     */
    private val dayNameFormat = SimpleDateFormat("EE", Locale.forLanguageTag("ru"))

    /**
     * The date is read again at every emission, so a state that arrives after midnight is judged
     * against the new day. Running-session time only refreshes when StatsService emits, because
     * map runs only then.
     */
    private fun <T> usage(derive: (UsageState, LocalDate) -> T): Flow<T> =
        StatsService.usageState().map { derive(it, StatsService.today()) }

    /** A running session counts toward today. */
    private fun running(state: UsageState, day: LocalDate): Long = if (day == StatsService.today()) sessionMs(state) else 0L

    /** Length of the running session, 0 while paused. */
    private fun sessionMs(state: UsageState): Long = state.sessionStart?.let { StatsService.now() - it } ?: 0L

    /**
     * Stored days are keyed by LocalDate.toString(), the ISO form that observeRecord parses back.
     * A day with no entry counts as 0.
     */
    private fun dayMs(state: UsageState, day: LocalDate): Long = (state.dailyMs[day.toString()] ?: 0L) + running(state, day)
}
