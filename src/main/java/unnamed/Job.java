/*
 * Declares the job contract used as a coroutine context element: cancellation with a cause, an
 * activity check, completion callbacks, child attachment and start. JobKey.INSTANCE is the shared
 * key for looking it up.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.CoroutineExceptionHandler;

public interface Job extends CoroutineContext.ContextKey {

    Job.JobKey Key = JobKey.INSTANCE;

    final class JobKey implements CoroutineContext.ContextKeyBase<Job> {
        public static final Job.JobKey INSTANCE = new Job.JobKey();

        static {
            // Touches CoroutineExceptionHandler when the key class is loaded.
            int handlerKey = CoroutineExceptionHandler.c;
        }
    }

    void cancel(CancellationException cause);

    CancellationException getCancellationException();

    boolean isActive();

    DisposableHandle invokeOnCompletion(boolean firstFlag, boolean secondFlag, Function1<? super Throwable, Unit> handler);

    ChildHandle attachChild(ChildJob child);

    boolean start();
}
