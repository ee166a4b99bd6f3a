/*
 * Seeds usage.json under incy.home and checks the StatsViewModel snapshot built from it. It then
 * checks that resume and pause add one session and its time to today. ServiceCheck reads false
 * when idle and true while tracking, and fails once the file is not JSON.
 */
package llc.itdev.incy.ping

import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.local.PreferencesManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalCoroutinesApi::class)
class StatsViewModelTest {
    @TempDir
    lateinit var home: File

    @Test
    fun `usage is derived from the record, and pause and resume track a session`() = runBlocking {
        val today = LocalDate.now()
        File(home, "usage.json").writeText(
            """{"dailyMs":{"$today":600000,"${today.minusDays(1)}":1200000,"${today.minusDays(3)}":300000,
            |"${today.minusDays(30)}":9000000},"sessionCount":4,"longestSessionMs":900000,"dailyGoalMs":3600000}""".trimMargin()
        )
        System.setProperty("incy.home", home.path)
        // Unconfined replaces Main so the view model runs without a UI thread. resetMain in
        // finally undoes this.
        Dispatchers.setMain(Dispatchers.Unconfined)
        try {
            val prefs = PreferencesManager(flowOf(PreferencesManager.Preferences("", emptyList(), false, "", false, false)))
            val model = StatsViewModel(prefs)
            // Waits until the snapshot reflects the file: four sessions and seven days of week
            // data.
            val snapshot = withTimeout(5000) { model.snapshot.first { it.sessionCount == 4 && it.weekData.size == 7 } }
            assertEquals(600000L, snapshot.todayMs)
            assertEquals(3600000L, snapshot.goalMs)
            // The week sums today and the six days before: 600,000 + 1,200,000 + 300,000 =
            // 2,100,000. The 30-day-old 9,000,000 counts only in the total of 11,100,000 and as
            // the record.
            assertEquals(2100000L, snapshot.weekMs)
            assertEquals(11100000L, snapshot.totalTimeMs)
            assertEquals(900000L, snapshot.longestMs)
            // Today and yesterday give a streak of 2, and the missing day two days back ends it.
            assertEquals(2L, snapshot.streak)
            assertEquals(9000000L, snapshot.record)
            assertNotNull(snapshot.topLabel)
            assertEquals(false, ServiceCheck.run().getOrThrow())

            model.resumeTracking()
            withTimeout(5000) { model.state.first { it.sessionStart != null } }
            assertEquals(true, ServiceCheck.run().getOrThrow())
            Thread.sleep(20)
            model.pauseTracking()
            val paused = withTimeout(5000) { model.state.first { it.sessionStart == null } }
            // Pausing raises sessionCount from 4 to 5, and the 20 ms sleep lifts today to at least
            // 600,020.
            assertEquals(5, paused.sessionCount)
            assertTrue(paused.dailyMs.getValue(today.toString()) >= 600020)

            File(home, "usage.json").writeText("not json")
            assertTrue(ServiceCheck.run().isFailure)
        } finally {
            Dispatchers.resetMain()
        }
    }
}
