package llc.itdev.incy.service

import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import llc.itdev.incy.data.local.JsonFileStore
import llc.itdev.incy.domain.model.UsageState
import llc.itdev.incy.platform.AppPaths

/** Keeps the usage-tracking record in usage.json of the data folder. */
object StatsService {
    private val store by lazy { JsonFileStore(File(AppPaths.dataDir, "usage.json"), UsageState.serializer(), UsageState()) }

    fun usageState(): StateFlow<UsageState> = store.data

    /** Whether a session is being tracked; a failure when the record can't be read. */
    suspend fun checkRunning(): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching { store.reload().sessionStart != null }
    }

    suspend fun resume() = withContext(Dispatchers.IO) {
        store.update { state ->
            if (state.sessionStart != null) state
            else state.copy(sessionStart = now(), sessionCount = state.sessionCount + 1)
        }
    }

    /** Ends the running session and adds its time to today. */
    suspend fun pause() = withContext(Dispatchers.IO) {
        store.update { state ->
            val start = state.sessionStart ?: return@update state
            val length = now() - start
            val day = today().toString()
            state.copy(
                sessionStart = null,
                dailyMs = state.dailyMs + (day to (state.dailyMs[day] ?: 0L) + length),
                longestSessionMs = maxOf(state.longestSessionMs, length)
            )
        }
    }

    fun now(): Long = System.currentTimeMillis()

    fun today(): LocalDate = LocalDate.now()
}
