/*
 * Integration tests that run the real xray binary and incy-helper.sh through XrayHelper.startTun.
 * The helper writes xray.state with the process id and TUN device name, and stop-xray-tun removes
 * that file. The second test wraps the helper to make route setup fail and checks that startTun
 * then stops xray itself.
 */
package llc.itdev.incy.service

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.ProxyCore
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class XrayHelperTest {
    private val dir get() = File(AppPaths.dataDir, "xray")
    private val state get() = File(dir, "xray.state")
    private val cfg = """{"outbounds":[{"protocol":"freedom","tag":"direct"}]}"""

    /**
     * A process counts as alive if its stat file exists and its state letter isn't 'Z' (zombie).
     * The state letter follows the last ") ", which closes the command name even when the name
     * contains parentheses.
     */
    private fun alive(pid: String) = File("/proc/$pid/stat").let { it.exists() && it.readText().substringAfterLast(") ")[0] != 'Z' }

    /**
     * startTun is a suspend function, so runBlocking waits for its Result.
     */
    private fun start() = runBlocking { XrayHelper.startTun(cfg, "127.0.0.1:443", emptyList(), useFakeDns = true) }

    @Test
    fun startsXrayWithTunAndFakeDns() {
        try {
            assertEquals(ProxyCore.TUN_DEVICE, start().getOrThrow())
            // The xray working directory must be owner-only.
            assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.toPath())))
            val root = JSONObject(File(dir, "config.json").readText())
            val tun = root.getJSONArray("inbounds").getJSONObject(0)
            assertEquals("tun", tun.getString("protocol"))
            assertEquals(ProxyCore.TUN_DEVICE, tun.getJSONObject("settings").getString("name"))
            assertTrue(root.has("fakedns"))
            assertEquals("fakedns", root.getJSONObject("dns").getJSONArray("servers").getString(0))
            // The state file holds two lines: the pid, then the device name.
            val (pid, name) = state.readLines()
            assertTrue(alive(pid))
            assertEquals(ProxyCore.TUN_DEVICE, name)
        } finally {
            // Stopping in finally ensures no xray process outlives a failed assertion; the state
            // file's removal is checked afterwards.
            ProcessBuilder(File(AppPaths.binDir, "incy-helper.sh").path, "stop-xray-tun", state.path).start().waitFor()
        }
        assertFalse(state.exists())
    }

    @Test
    fun failedRoutesStopXray(@TempDir tmp: Path) {
        // The wrapper helper logs each subcommand to calls and delegates everything to the real
        // helper except setup-routes-dns. For that one it copies the state file to st, so the pid
        // survives the state file's deletion, then fails with "no routes".
        val bin = System.getProperty("incy.bin")
        val d = tmp.toFile()
        File(bin, "xray").copyTo(File(d, "xray")).setExecutable(true)
        File(d, "incy-helper.sh").apply {
            writeText("#!/bin/sh\necho \"$1\" >> $d/calls\n[ \"$1\" = setup-routes-dns ] && { cp ${state.path} $d/st; echo no routes >&2; exit 1; }\nexec $bin/incy-helper.sh \"$@\"\n")
            setExecutable(true)
        }
        // Pointing incy.bin at the temp directory makes startTun run the wrapper; the finally
        // block restores it for other tests.
        System.setProperty("incy.bin", d.path)
        try {
            val r = start()
            // The helper's stderr text is carried into the failure message.
            assertTrue(r.exceptionOrNull()!!.message!!.contains("no routes"))
        } finally {
            System.setProperty("incy.bin", bin)
        }
        // The route failure makes startTun call stop-xray-tun, which removes the state file and
        // ends the recorded process.
        assertEquals(listOf("start-xray-tun", "setup-routes-dns", "stop-xray-tun"), File(d, "calls").readLines())
        assertFalse(state.exists())
        assertFalse(alive(File(d, "st").readLines()[0]))
    }
}
