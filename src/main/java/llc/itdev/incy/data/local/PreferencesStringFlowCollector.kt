/*
 * Forwards each upstream Preferences value as its stringValue() result, suspending until the
 * downstream collector's emit returns.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesStringFlowCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.stringValue())
    }
}
