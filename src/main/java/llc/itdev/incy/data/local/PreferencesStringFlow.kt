/*
 * Turns a Preferences flow into String values; each collect call starts its own upstream
 * collection through a PreferencesStringFlowCollector wrapping the caller's collector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesStringFlow(
    private val upstream: Flow<PreferencesManager.Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PreferencesStringFlowCollector(collector))
    }
}
