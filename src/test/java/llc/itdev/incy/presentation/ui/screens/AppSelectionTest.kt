/*
 * Installed apps are read from .desktop files under user.home. The saved selection fills the
 * listener's text, and a dialog message clears after three seconds of virtual time.
 */
package llc.itdev.incy.presentation.ui.screens

import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import llc.itdev.incy.IncyApp
import llc.itdev.incy.data.local.PreferencesStringFlow
import llc.itdev.incy.ping.SelectionListener
import llc.itdev.incy.ping.ValueCollector
import llc.itdev.incy.platform.AppInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalCoroutinesApi::class)
class AppSelectionTest {
    @TempDir
    lateinit var home: File

    @Test
    fun `installed apps are listed as not running`() {
        val realHome = System.getProperty("user.home")
        File(home, ".local/share/applications").mkdirs()
        // The expected path /opt/zz/tool shows that the env prefix and the %U field code are
        // stripped from Exec.
        File(home, ".local/share/applications/tool.desktop")
            .writeText("[Desktop Entry]\nType=Application\nName=Zz Tool\nExec=env A=1 /opt/zz/tool %U\n")
        // NoDisplay=true keeps this entry out of the list.
        File(home, ".local/share/applications/hidden.desktop")
            .writeText("[Desktop Entry]\nName=Hidden\nNoDisplay=true\nExec=/opt/hidden\n")
        System.setProperty("user.home", home.path)
        try {
            val apps = mutableStateOf<List<AppInfo>>(emptyList())
            LoadInstalledAppsCoroutine(apps)()
            assertTrue(AppInfo(-1, "Zz Tool", "/opt/zz/tool") in apps.value)
            assertTrue(apps.value.none { it.name == "Hidden" })
        } finally {
            System.setProperty("user.home", realHome)
        }
    }

    @Test
    fun `the saved selection fills the listener's text and a message clears after three seconds`() = runTest {
        val app = IncyApp(home)
        app.selection.onSelectionChanged(listOf("/usr/bin/vim", "/usr/bin/curl"))
        // Hands only the first settings item to ValueCollector, which fills the listener's state
        // holder.
        PreferencesStringFlow(app.settings.data).take(1).collect(ValueCollector(app.selection))
        // Paths are shown by file name, joined by a comma and a space.
        assertEquals("vim, curl", SelectionListener.getStateHolder(app.selection).value)

        val message = mutableStateOf("")
        publishDialogMessage(message, "not an app")
        ClearMessageCoroutine(message)()
        assertEquals("", message.value)
        // runTest skips the delay in virtual time, so the clock reads exactly 3000 ms.
        assertEquals(3000L, currentTime)
    }
}
