/*
 * Checks that toggling an app writes its path to settings.json under the given home, and that a
 * fresh IncyApp on the same directory reads it back. The first toggle passes false and adds vim;
 * the second passes true and removes it again.
 */
package llc.itdev.incy

import androidx.compose.runtime.mutableStateOf
import java.io.File
import llc.itdev.incy.platform.AppInfo
import llc.itdev.incy.presentation.ui.screens.AppToggleAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IncyAppTest {
    @TempDir
    lateinit var home: File

    @Test
    fun `a toggled app is saved to the settings file and kept after a restart`() {
        val app = IncyApp(home)
        val vim = AppInfo(-1, "Vim", "/usr/bin/vim")
        val selected = mutableStateOf(listOf("/usr/bin/curl"))
        AppToggleAction(false, vim, app.selection, selected)()
        assertTrue(File(home, "settings.json").readText().contains("/usr/bin/vim"))

        val restarted = IncyApp(home)
        assertEquals(listOf("/usr/bin/curl", "/usr/bin/vim"), restarted.settings.data.value.values)
        // Resynced with the restarted settings so that the removal starts from curl and vim.
        selected.value = restarted.settings.data.value.values
        AppToggleAction(true, vim, restarted.selection, selected)()
        assertEquals(listOf("/usr/bin/curl"), IncyApp(home).settings.data.value.values)
    }
}
