package llc.itdev.incy.platform

import java.io.File

/** Folders of the app: bundled binaries, data and cache. */
object AppPaths {
    /** Data folder of the stores; the system property incy.home points it elsewhere. */
    val dataDir: File
        get() = File(System.getProperty("incy.home") ?: File(System.getProperty("user.home"), ".incy").path)

    /** xray, incy-helper.sh and the core library; the system property incy.bin points it elsewhere. */
    val binDir: File
        get() = File(System.getProperty("incy.bin") ?: File(System.getProperty("user.dir"), "bin").path)

    val cacheDir: File
        get() = File(dataDir, "cache")

    val xrayConfigFile: File
        get() = File(File(dataDir, "xray"), "config.json")
}
