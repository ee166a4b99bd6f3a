/*
 * Tests UpdateThrottle, a per-key gate whose clock is injected. It refuses a second acquire while
 * a key is in flight, and after fail it refuses until a growing backoff has passed. The backoff is
 * capped and cleared by release.
 */
package llc.itdev.incy.service

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class UpdateThrottleTest {
    private var now = 0L
    /**
     * The clock lambda reads now, so the tests move time just by assigning to it.
     */
    private val t = UpdateThrottle { now }

    @Test
    fun inFlightAndRelease() {
        assertTrue(t.tryAcquire("a"))
        assertFalse(t.tryAcquire("a"))
        assertTrue(t.tryAcquire("b"))
        t.release("a")
        assertTrue(t.tryAcquire("a"))
    }

    @Test
    fun backoffGrowsAfterFailures() {
        assertTrue(t.tryAcquire("a"))
        // The first failure blocks the key for 60_000 ms, so it opens again at exactly 60_000.
        t.fail("a")
        now = 59_999
        assertFalse(t.tryAcquire("a"))
        now = 60_000
        assertTrue(t.tryAcquire("a"))
        // The second failure doubles the wait to 120_000 ms, counted from when it failed.
        t.fail("a")
        now += 119_999
        assertFalse(t.tryAcquire("a"))
        now += 1
        assertTrue(t.tryAcquire("a"))
        // Twenty more failures would double far beyond 6 hours, so the key opening after 6 hours
        // shows the backoff is capped.
        repeat(20) { t.fail("a") }
        now += 6 * 3_600_000
        assertTrue(t.tryAcquire("a"))
        t.release("a")
        assertTrue(t.tryAcquire("a"))
    }

    @Test
    fun replaceAllForgetsOthers() {
        t.tryAcquire("a")
        t.tryAcquire("b")
        t.fail("c")
        // Only "a" keeps its in-flight mark; the in-flight "b" and the backed-off "c" are
        // forgotten.
        t.replaceAll(setOf("a"))
        assertFalse(t.tryAcquire("a"))
        assertTrue(t.tryAcquire("b"))
        assertTrue(t.tryAcquire("c"))
    }
}
