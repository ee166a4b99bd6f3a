/*
 * Checks that ActiveSubscriptionFlow maps each emitted list to its first enabled subscription, or
 * null when there is none. Repeated results are emitted again, not merged.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import llc.itdev.incy.domain.model.Subscription
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ActiveSubscriptionFlowTest {
    @Test
    fun emitsFirstEnabledPerList() = runTest {
        val off = Subscription(name = "off", url = "u", isEnabled = false)
        val a = Subscription(name = "a", url = "u")
        val b = Subscription(name = "b", url = "u")
        val out = ActiveSubscriptionFlow(flowOf(listOf(off, a, b), listOf(off), emptyList(), listOf(b, a), listOf(b, a))).toList()
        assertEquals(listOf(a, null, null, b, b), out)
    }
}
