/*
 * Collects a flow only between an activity's start and stop events. On each ON_START, a coroutine
 * in the source's lifecycle scope runs the collector on every emitted value. ON_STOP cancels that
 * coroutine and clears the job, so each restart begins a new collect.
 */
package it.valrevan.common.viewmodel

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class FlowObserver<T>(
    owner: LifecycleOwner,
    private val flow: Flow<T>,
    private val collector: suspend (T) -> Unit
) {
    private var job: Job? = null

    /**
     * The owner must be a ComponentActivity, or this cast throws ClassCastException.
     */
    init {
        (owner as ComponentActivity).lifecycle.addObserver(
            LifecycleEventObserver { source, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        job = source.lifecycleScope.launch {
                            flow.collect {
                                collector(it)
                            }
                        }
                    }
                    Lifecycle.Event.ON_STOP -> {
                        job?.cancel()
                        job = null
                    }
                    else -> Unit
                }
            }
        )
    }
}
