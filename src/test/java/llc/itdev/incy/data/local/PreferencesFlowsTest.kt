/*
 * Checks that each flow derived from Preferences maps every upstream item to one field and passes
 * equal items twice instead of dropping the repeat.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PreferencesFlowsTest {
    @Test
    fun eachFlowReadsItsFieldWithoutDedup() = runTest {
        // The duplicate v in the first list shows that the set flows collapse repeats into one
        // element.
        val p = PreferencesManager.Preferences("p", listOf("v", "v"), true, "s", false, false, listOf("o"), listOf("t"))
        val up = flowOf(p, p)
        assertEquals(listOf("p", "p"), PreferencesStringFlow(up).toList())
        assertEquals(listOf("s", "s"), PreferencesSecondStringFlow(up).toList())
        assertEquals(listOf(setOf("v"), setOf("v")), PreferencesStringSetFlow(up).toList())
        assertEquals(listOf(setOf("o"), setOf("o")), PreferencesOtherSetFlow(up).toList())
        assertEquals(listOf(setOf("t"), setOf("t")), PreferencesThirdSetFlow(up).toList())
        // The boolean collector emits into the surrounding flow, so collecting inside flow {}
        // gives the flag of each item as a list.
        val flags = flow { flowOf(p, p.copy(primaryFlag = false)).collect(PreferencesBooleanFlowCollector(this)) }.toList()
        assertEquals(listOf(true, false), flags)
    }
}
