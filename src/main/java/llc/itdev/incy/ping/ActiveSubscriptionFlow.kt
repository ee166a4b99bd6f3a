/*
 * Turns a flow of subscription lists into a flow that emits, for each list, its first enabled
 * subscription, or null if none is enabled.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import llc.itdev.incy.domain.model.Subscription

class ActiveSubscriptionFlow(
    private val upstream: Flow<List<Subscription>>
) : Flow<Subscription?> {
    override suspend fun collect(collector: FlowCollector<Subscription?>) {
        upstream.collect(ActiveSubscriptionCollector(collector))
    }
}
