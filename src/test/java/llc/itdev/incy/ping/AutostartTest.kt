/*
 * Points user.home at a temp directory. Enabling autostart must write
 * .config/autostart/incy.desktop with the working directory and this JVM's main entry, and
 * AutostartQuery must report the switch both ways.
 */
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
        // user.home is JVM-wide, so finally restores it and keeps later tests off the temp
        // directory.
        val realHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            assertEquals(false, AutostartQuery.run())
            AutostartEnabler.run(true)
            val entry = File(home, ".config/autostart/incy.desktop")
            val lines = entry.readLines()
            assertTrue("Path=${System.getProperty("user.dir")}" in lines)
            // Not a bare java: the entry holds what this JVM was started with.
            val main = System.getProperty("sun.java.command").substringBefore(" ")
            assertTrue(lines.single { it.startsWith("Exec=") }.contains(main))
            assertEquals(true, AutostartQuery.run())
            AutostartEnabler.run(false)
            assertEquals(false, AutostartQuery.run())
        } finally {
            System.setProperty("user.home", realHome)
        }
    }
}
