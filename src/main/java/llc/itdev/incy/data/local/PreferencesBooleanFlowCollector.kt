/*
 * Adapts a Boolean collector to take Preferences, emitting each value's flagValue() result
 * downstream and suspending until that emit returns.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesBooleanFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.flagValue())
    }
}
