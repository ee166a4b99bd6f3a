package llc.itdev.incy.ping

import kotlinx.coroutines.flow.FlowCollector

import llc.itdev.incy.domain.model.Subscription

/** Forwards the first enabled subscription, or null if there is none, downstream. */
class ActiveSubscriptionCollector(
    private val downstream: FlowCollector<Subscription?>
) : FlowCollector<List<Subscription>> {
    override suspend fun emit(value: List<Subscription>) {
        // List order picks the winner among several enabled; an empty list emits null, and repeats
        // are not filtered.
        val found = value.firstOrNull { it.isEnabled }
        downstream.emit(found)
    }
}
