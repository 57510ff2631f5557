/*
 * Steps through a label counter. The first invokeSuspend call starts block on receiver with this
 * object as its continuation and returns either the block's value or its suspension marker. When
 * the block later resumes this object, the second call passes the result on, and any further call
 * throws.
 */
package unnamed

import kotlin.coroutines.Continuation

/**
 * Starts [block] with [receiver] on its first resumption and passes the
 * result through on the second one.
 */
class SuspendBlockContinuation<R, T>(
    private val completion: Continuation<T>,
    parent: Continuation<T>,
    private val block: suspend R.() -> T,
    private val receiver: R
) : RestrictedContinuation(parent) {

    private var label = 0

    override fun invokeSuspend(result: Any?): Any? = when (label) {
        0 -> {
            label = 1
            throwOnFailure(result)
            @Suppress("UNCHECKED_CAST")
            (block as (R, Continuation<T>) -> Any?).invoke(receiver, this as Continuation<T>)
        }
        1 -> {
            label = 2
            throwOnFailure(result)
            result
        }
        else -> throw IllegalStateException("This coroutine had already completed")
    }
}
