package llc.itdev.incy.data.local

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** A value kept as JSON in one file of the data folder; every change is written at once. */
class JsonFileStore<T>(
    private val file: File,
    private val serializer: KSerializer<T>,
    private val default: T
) {
    // An unreadable file starts from the default; reload() reports it instead.
    private val state = MutableStateFlow(runCatching { read() }.getOrDefault(default))
    val data: StateFlow<T> = state.asStateFlow()

    /** Reads the file again; throws when it can't be parsed. */
    fun reload(): T = read().also { state.value = it }

    @Synchronized
    fun update(transform: (T) -> T): T {
        val next = transform(state.value)
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(serializer, next))
        state.value = next
        return next
    }

    private fun read(): T = if (file.isFile) json.decodeFromString(serializer, file.readText()) else default

    private companion object {
        val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    }
}
