/*
 * Passes each value to the owning FlowWrapper's transformer before forwarding it downstream, so if
 * the transformer throws, that value is never emitted.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class CollectorWrapper<T>(
    private val collector: FlowCollector<T>,
    private val outerWrapper: FlowWrapper<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        outerWrapper.transformer(value)
        collector.emit(value)
    }
}
