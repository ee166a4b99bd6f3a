/*
 * Turns a Preferences flow into String values; each collect call starts its own upstream
 * collection through a PreferencesSecondStringFlowCollector wrapping the caller's collector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesSecondStringFlow(
    private val upstream: Flow<PreferencesManager.Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PreferencesSecondStringFlowCollector(collector))
    }
}
