/*
 * Turns a Preferences flow into Set<String>; each collect call starts its own upstream collection,
 * passing every value through a PreferencesStringSetFlowCollector wrapping the caller's collector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesStringSetFlow(
    private val upstream: Flow<PreferencesManager.Preferences>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(PreferencesStringSetFlowCollector(collector))
    }
}
