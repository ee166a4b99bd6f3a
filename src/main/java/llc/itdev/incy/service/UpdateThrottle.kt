package llc.itdev.incy.service

/**
 * Lets one update per key run at a time, and backs a key off after a failure: one minute, then
 * doubling after each failure in a row, up to six hours.
 */
class UpdateThrottle(private val clock: () -> Long = System::currentTimeMillis) {
    private class Entry(var inFlight: Boolean = false, var failures: Int = 0, var retryAt: Long = 0)

    private val entries = mutableMapOf<String, Entry>()

    /** Forgets every key not in keys. */
    @Synchronized
    fun replaceAll(keys: Set<String>) {
        entries.keys.retainAll(keys)
    }

    @Synchronized
    fun tryAcquire(key: String): Boolean {
        val entry = entries.getOrPut(key) { Entry() }
        if (entry.inFlight || clock() < entry.retryAt) return false
        entry.inFlight = true
        return true
    }

    @Synchronized
    fun release(key: String) {
        entries.remove(key)
    }

    @Synchronized
    fun fail(key: String) {
        val entry = entries.getOrPut(key) { Entry() }
        entry.inFlight = false
        entry.failures++
        entry.retryAt = clock() + minOf(BASE_BACKOFF_MS shl minOf(entry.failures - 1, 20), MAX_BACKOFF_MS)
    }

    private companion object {
        const val BASE_BACKOFF_MS = 60_000L
        const val MAX_BACKOFF_MS = 6 * 60 * 60_000L
    }
}
