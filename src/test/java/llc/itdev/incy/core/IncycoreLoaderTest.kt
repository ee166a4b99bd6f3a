/*
 * Loads the native incycore library and checks three things: a path spelled another way returns
 * the same cached instance, takeString passes null through, and a ping to a port with no listener
 * gives an error string and a delay of -1.
 */
package llc.itdev.incy.core

import com.sun.jna.ptr.LongByReference
import java.io.File
import java.net.ServerSocket
import llc.itdev.incy.platform.AppPaths
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class IncycoreLoaderTest {
    @Test
    fun cachesByCanonicalPathAndTakesStrings() {
        val path = File(AppPaths.binDir, "libincycore.so").path
        val lib = IncycoreLoader.loadLibrary(path)
        assertSame(lib, IncycoreLoader.loadLibrary(path))
        assertSame(lib, IncycoreLoader.loadLibrary(File(File(AppPaths.binDir, "."), "libincycore.so").path))
        assertNull(IncycoreLoader.takeString(null))
        // Binds an ephemeral port and closes it at once, which leaves a port nobody listens on.
        val closed = ServerSocket(0).run { localPort.also { close() } }
        val delay = LongByReference()
        val err = IncycoreLoader.takeString(lib.IncycorePingProxy(1000, "http://127.0.0.1/", "127.0.0.1:$closed", delay))
        assertTrue(err!!.startsWith("connect 127.0.0.1:$closed"), err)
        assertEquals(-1, delay.value)
    }
}
