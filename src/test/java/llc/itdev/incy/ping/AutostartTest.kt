package llc.itdev.incy.ping

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AutostartTest {
    @TempDir
    lateinit var home: File

    @Test
    fun `autostart is switched on and off through the XDG entry`() = runBlocking {
        val realHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            assertEquals(false, AutostartQuery.run())
            AutostartEnabler.run(true)
            val entry = File(home, ".config/autostart/incy.desktop")
            assertTrue(entry.readText().contains("Exec="))
            assertEquals(true, AutostartQuery.run())
            AutostartEnabler.run(false)
            assertEquals(false, AutostartQuery.run())
        } finally {
            System.setProperty("user.home", realHome)
        }
    }
}
