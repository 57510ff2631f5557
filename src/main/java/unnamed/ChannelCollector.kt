/*
 * Connects a ChannelFlow to a FlowCollector: collect either reuses the flow's existing producer or
 * starts a new producer coroutine, then emits everything it receives into the collector.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.newCoroutineContext

private class ChannelCollector<T>(
    private val channel: ChannelFlow<T>,
    private val collector: FlowCollector<T>
) {
    suspend fun collect(scope: CoroutineScope) {
        channel.markCollected()
        val capacity = channel.capacity
        // -3 marks an optional channel: the existing channel is collected directly
        val produceChannel = if (capacity == -3) {
            channel.producerJob
        } else {
            val produceCapacity = if (capacity == -3) Channel.BUFFERED else capacity
            // The context merges the scope's context with the flow's own, and the new channel
            // keeps the flow's overflow policy.
            val coroutine = ProducerCoroutine(
                scope.newCoroutineContext(channel.context),
                Channel<T>(produceCapacity, channel.onBufferOverflow)
            )
            // With ATOMIC, collectTo runs with the coroutine as its receiver even if cancellation
            // arrives before the coroutine starts.
            coroutine.start(CoroutineStart.ATOMIC, coroutine, channel::collectTo)
            coroutine
        }
        collector.emitAll(produceChannel)
    }
}
