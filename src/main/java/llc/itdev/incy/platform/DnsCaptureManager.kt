package llc.itdev.incy.platform

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Points adapters' DNS at the tun gateway and puts the original servers back later.
 * The original servers are kept in [stateFile] as `{"<guid>": ["1.1.1.1", ...]}`, so a crash
 * between capture and restore can be recovered on the next start.
 */
class DnsCaptureManager(
    private val stateFile: File,
    private val ps: WindowsDnsNative,
    private val logger: (String) -> Unit,
) {
    /**
     * Saves each adapter's current DNS, then sets it to [tunGateway]. Entries already in the
     * state file are kept as they are, so a second capture never overwrites the original DNS.
     * Throws, before any DNS is changed, when the state file cannot be written.
     */
    @Synchronized
    fun capture(adapterGuids: List<String>, tunGateway: String) {
        val state = readState() ?: JSONObject()
        var added = false
        for (guid in adapterGuids) {
            if (state.has(guid)) continue
            state.put(guid, JSONArray(ps.getDns(guid)))
            added = true
        }
        if (added || !stateFile.exists()) writeState(state)
        for (guid in adapterGuids) {
            runCatching { ps.setDns(guid, listOf(tunGateway)) }
                .onFailure { logger("DNS capture: setting $guid failed: ${it.message}") }
        }
    }

    /**
     * Puts back the DNS held by the state file and deletes it. An adapter that fails is
     * reported through the logger and skipped. False when there is no file or nothing was restored.
     */
    @Synchronized
    fun restore(): Boolean {
        if (!stateFile.exists()) return false
        val state = readState()
        var restored = false
        state?.keySet()?.forEach { guid ->
            val servers = state.optJSONArray(guid)?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }.orEmpty()
            runCatching { ps.setDns(guid, servers) }
                .onSuccess { restored = true }
                .onFailure { logger("DNS restore: $guid failed: ${it.message}") }
        }
        if (!stateFile.delete()) logger("DNS restore: cannot delete ${stateFile.path}")
        return restored
    }

    /** The saved state, or null when there is no file or it cannot be read. */
    private fun readState(): JSONObject? {
        if (!stateFile.exists()) return null
        return runCatching { JSONObject(stateFile.readText()) }
            .onFailure { logger("DNS state file ${stateFile.path} is unreadable: ${it.message}") }
            .getOrNull()
    }

    /** Writes through a temporary file so a crash never leaves a half-written state. */
    private fun writeState(state: JSONObject) {
        stateFile.absoluteFile.parentFile.mkdirs()
        val tmp = File(stateFile.path + ".tmp")
        tmp.writeText(state.toString(2))
        if (!tmp.renameTo(stateFile)) {
            tmp.copyTo(stateFile, overwrite = true)
            tmp.delete()
        }
    }
}
