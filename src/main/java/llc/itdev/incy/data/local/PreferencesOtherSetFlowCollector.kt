/*
 * Forwards each upstream Preferences value as its otherStringSet() result, suspending until the
 * downstream collector's emit returns.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesOtherSetFlowCollector(
    private val downstream: FlowCollector<Set<String>>
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.otherStringSet())
    }
}
