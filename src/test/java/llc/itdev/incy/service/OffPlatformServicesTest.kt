/*
 * CoreService start and stop flip isRunning. A WindowsTunnelService start fails with
 * ElevationRequiredException and leaves isRunning false. MacHelperInstaller reports a missing
 * incy-helper.sh.
 */
package llc.itdev.incy.service

import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OffPlatformServicesTest {
    @Test
    fun coreServiceTogglesAndWindowsTunnelNeedsElevation() = runBlocking {
        val core = CoreService()
        assertTrue(core.start(1080, null, false, null, null, null, null).isSuccess)
        assertTrue(core.isRunning.value)
        core.stop()
        assertFalse(core.isRunning.value)

        val win = WindowsTunnelService()
        val r = win.start(1080, "127.0.0.1", false, null, null, null, null)
        assertTrue(r.exceptionOrNull() is ElevationRequiredException)
        assertFalse(win.isRunning.value)
        // These static cleanups only need to return without throwing here.
        WindowsTunnelService.recoverDns()
        WindowsTunnelService.sweepOrphanAdapters()
    }

    @Test
    fun macHelperInstallFailsWithoutHelperScript(@TempDir tmp: Path) {
        val bin = System.getProperty("incy.bin")
        // Pointing incy.bin at an empty temp directory leaves no helper script to find. finally
        // restores the old value.
        System.setProperty("incy.bin", tmp.toString())
        try {
            val e = MacHelperInstaller.install().exceptionOrNull()
            assertTrue(e!!.message!!.contains("incy-helper.sh not found"))
        } finally {
            System.setProperty("incy.bin", bin)
        }
    }
}
