/*
 * A Flow that runs a suspend side effect on each upstream value through CollectorWrapper before
 * the collector sees it, passing the values on unchanged.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FlowWrapper<T>(val upstream: Flow<T>, val transformer: suspend (T) -> Unit) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(CollectorWrapper(collector, this))
    }
}
