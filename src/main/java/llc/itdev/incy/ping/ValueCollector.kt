package llc.itdev.incy.ping

import kotlinx.coroutines.flow.FlowCollector

/** Writes each emitted value into the owner's state holder. */
internal class ValueCollector(private val owner: SelectionListener) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each emission overwrites the previous value, so only the latest string is kept.
        SelectionListener.getStateHolder(owner).value = value
    }
}
