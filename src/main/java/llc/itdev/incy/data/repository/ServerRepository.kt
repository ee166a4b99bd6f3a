package llc.itdev.incy.data.repository

import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import llc.itdev.incy.data.local.JsonFileStore
import llc.itdev.incy.domain.model.VLESSConfig

/** The imported servers, kept in servers.json. */
class ServerRepository(file: File) {
    private val store = JsonFileStore(file, ListSerializer(VLESSConfig.serializer()), emptyList())
    val servers: StateFlow<List<VLESSConfig>> = store.data

    fun add(config: VLESSConfig) {
        store.update { it + config }
    }

    /** Stores each (config id, ms) pair as that server's last ping. */
    fun savePings(pings: List<Pair<String, Int>>) {
        val byId = pings.toMap()
        store.update { list -> list.map { config -> byId[config.id]?.let { config.copy(ping = it) } ?: config } }
    }
}
