/*
 * Builds Handlers whose messages are marked asynchronous when async is requested, choosing the
 * mechanism by API level. It also exposes one such main-looper handler wrapped in MainHandler.
 */
package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Creates a [Handler] on [looper]. When [async] is true and the platform
 * allows it, the messages it delivers are marked as asynchronous.
 *
 * @param looper The looper, must not be null.
 * @param async If true, marks messages as asynchronous.
 * @return A [Handler] instance.
 */
fun createHandler(looper: Looper, async: Boolean): Handler {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && async) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the public Handler.createAsync is looked up by reflection. A failure
            // here is not caught locally; for mainHandler it ends as null through runCatching.
            Handler::class.java.getDeclaredMethod(
                "createAsync", Looper::class.java
            ).invoke(null, looper) as Handler
        } else {
            // Between API 16 and 27 the hidden (Looper, Callback, boolean) constructor is tried.
            // Only its absence falls back to a plain Handler; other reflection errors propagate.
            try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java, Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                ).newInstance(looper, null, true)
            } catch (ignored: NoSuchMethodException) {
                // Hidden constructor absent. Fall back to non-async constructor.
                Handler(looper)
            }
        }
    } else {
        Handler(looper)
    }
}

// Null when it cannot be created.
val mainHandler: HandlerWrapper? = runCatching<HandlerWrapper> {
    MainHandler(createHandler(
        looper = Looper.getMainLooper(),
        async = true
    ), null, false)
}.getOrNull()
