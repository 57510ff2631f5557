package unnamed

import kotlinx.coroutines.CoroutineScope

// Block that hands the request to the session's executor.
internal fun Session.suspendCall(request: Session.Request): suspend CoroutineScope.() -> Unit = {
    executor.execute(request)
}
