package llc.itdev.incy.core

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object IncycoreLoader {
    private val libraries = ConcurrentHashMap<String, IncycoreLib>()

    fun loadLibrary(name: String): IncycoreLib {
        // Existing files are cached by canonical path, anything else by the given name
        val cacheKey = File(name)
            .takeIf(File::isFile)
            ?.canonicalPath
            ?: name

        // computeIfAbsent runs loadNative at most once per key even with concurrent callers; if
        // loading throws, nothing is cached and a later call retries.
        return libraries.computeIfAbsent(cacheKey) { key -> loadNative(key) }
    }

    // Reads a UTF-8 string returned by the native library and frees its memory
    fun takeString(pointer: Pointer?): String? {
        pointer ?: return null
        return try {
            pointer.getString(0, "UTF-8")
        } finally {
            // Freed in finally so the native buffer is released even if decoding throws.
            Native.free(Pointer.nativeValue(pointer))
        }
    }

    private fun loadNative(name: String): IncycoreLib =
        Native.load(
            name,
            IncycoreLib::class.java,
            mapOf(Library.OPTION_STRING_ENCODING to "UTF-8")
        )
}
