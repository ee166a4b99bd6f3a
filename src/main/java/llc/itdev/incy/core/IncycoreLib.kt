/*
 * Declares the JNA binding to the native incycore library. Each method maps by its name to an
 * exported native function. IncycoreLoader.loadLibrary creates the proxy with UTF-8 string
 * encoding and caches it per path. Pointer? results are read as UTF-8 and freed through
 * IncycoreLoader.takeString, so each one should be passed there exactly once. LongByReference
 * parameters are out-values that the native call fills in.
 */
package llc.itdev.incy.core

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference

/**
 * Method names must match the native exported symbols exactly, because JNA looks up each function
 * by its Kotlin name when it is first called.
 */
interface IncycoreLib : Library {
    fun IncycoreInitMemory()
    fun IncycoreMemorySetLimit(maxBytes: Long)
    fun IncycoreMemorySetGCPercent(percent: Int)
    fun IncycoreReleaseMemory()
    fun IncycoreSetAssetsPath(path: String)
    fun IncycoreSetMphCachePath(cachePath: String)
    fun IncycoreMphCacheBuild(
        configJSON: String,
        assetsPath: String,
        outputPath: String
    ): Pointer?
    fun IncycoreMphCacheExists(cachePath: String): Int
    fun IncycoreCutGeoData(
        datDir: String,
        dstDir: String,
        cutCodeJSON: String
    ): Pointer?
    fun IncycoreValidateAssets(assetsDir: String): Pointer?
    fun IncycorePingProxy(
        timeout: Int,
        testURL: String,
        proxy: String,
        delayOut: LongByReference
    ): Pointer?
    fun IncycorePingConfig(
        configJSON: String,
        timeout: Int,
        testURL: String,
        proxyAddr: String,
        delayOut: LongByReference
    ): Pointer?
    fun IncycorePingConfigs(
        configsJSON: String,
        timeout: Int,
        testURL: String
    ): Pointer?
    fun IncycoreVersion(): Pointer?
    fun IncycoreXrayVersion(): Pointer?
    fun IncycoreXrayStart(configJSON: String): Pointer?
    fun IncycoreXrayStop(): Pointer?
    fun IncycoreXrayIsRunning(): Int
    /**
     * reset is an integer flag rather than a Boolean, in line with the other Int-typed native
     * flags here such as the IsRunning results.
     */
    fun IncycoreXrayQueryStats(reset: Int): Pointer?
    fun IncycoreTun2SocksStart(tunFd: Int, configYAML: String): Pointer?
    fun IncycoreTun2SocksStop(): Pointer?
    fun IncycoreTun2SocksIsRunning(): Int
    /**
     * Takes the xray configuration, one tun descriptor and the tun2socks configuration in a single
     * call, next to the separate XrayStart and Tun2SocksStart entry points.
     */
    fun IncycoreStartVPN(xrayConfig: String, tunFd: Int, tun2socksConfig: String): Pointer?
    fun IncycoreStopVPN(): Pointer?
    fun IncycoreGetStats(
        txPackets: LongByReference,
        txBytes: LongByReference,
        rxPackets: LongByReference,
        rxBytes: LongByReference
    )
    fun IncycoreAmneziaWGStart(tunFd: Int, config: String): Pointer?
    fun IncycoreAmneziaWGStop(): Pointer?
    fun IncycoreAmneziaWGIsRunning(): Int
    /**
     * All three references are written by the native side, so their value is only meaningful after
     * the call returns.
     */
    fun IncycoreAmneziaWGGetStats(
        txBytes: LongByReference,
        rxBytes: LongByReference,
        lastHandshakeSec: LongByReference
    )
    fun IncycoreSSTPStart(tunFd: Int, config: String): Pointer?
    fun IncycoreSSTPStop(): Pointer?
    fun IncycoreSSTPIsRunning(): Int
    fun IncycoreSSTPGetStats(
        txBytes: LongByReference,
        rxBytes: LongByReference
    )
    /**
     * Error getters return Pointer? like the other calls, so their text also goes through
     * takeString and may be null.
     */
    fun IncycoreSSTPLastError(): Pointer?
    fun IncycoreOpenConnectStart(tunFd: Int, config: String): Pointer?
    fun IncycoreOpenConnectStartWithToken(
        tunFd: Int,
        config: String,
        token: String
    ): Pointer?
    fun IncycoreOpenConnectStop(): Pointer?
    fun IncycoreOpenConnectIsRunning(): Int
    fun IncycoreOpenConnectGetStats(
        txBytes: LongByReference,
        rxBytes: LongByReference
    )
    fun IncycoreOpenConnectLastError(): Pointer?
    fun IncycoreOpenConnectBeginAuth(config: String): Pointer?
    fun IncycoreOpenConnectSubmitAuth(
        sessionID: String,
        answers: String
    ): Pointer?
    fun IncycoreOpenConnectCancelAuth(sessionID: String)
}
