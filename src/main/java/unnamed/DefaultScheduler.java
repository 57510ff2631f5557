/*
 * Coroutine dispatcher that sends each block to a CoroutineScheduler built once in the
 * constructor, and reroutes any block the scheduler rejects to a fallback queue.
 */
package unnamed;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

public class DefaultScheduler extends ExecutorCoroutineDispatcher {

    public final int corePoolSize;
    public final int maxPoolSize;
    public final long idleWorkerKeepAliveNs;
    public final String schedulerName;
    public CoroutineScheduler scheduler;

    /**
     * defaultsMask bits replace arguments with defaults: 1 the core size, 2 the max size, and 4
     * sets the name DefaultDispatcher, otherwise the name stays null; for example, mask 5 keeps
     * the given maxPoolSize but uses the default core size and name.
     */
    public DefaultScheduler(int corePoolSize, int maxPoolSize, String name, int defaultsMask) {
        corePoolSize = (defaultsMask & 1) != 0 ? DispatcherDefaults.CORE_POOL_SIZE : corePoolSize;
        maxPoolSize = (defaultsMask & 2) != 0 ? DispatcherDefaults.MAX_POOL_SIZE : maxPoolSize;
        // The idle keep-alive is always the default, whatever the mask.
        long keepAliveNanos = DispatcherDefaults.IDLE_WORKER_KEEP_ALIVE_NS;
        String schedulerName = (defaultsMask & 4) != 0 ? "DefaultDispatcher" : null;
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.idleWorkerKeepAliveNs = keepAliveNanos;
        this.schedulerName = schedulerName;
        this.scheduler = new CoroutineScheduler(
            this.corePoolSize,
            this.maxPoolSize,
            this.idleWorkerKeepAliveNs,
            this.schedulerName
        );
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        try {
            boolean tailDispatch = false;
            CoroutineScheduler coroutineScheduler = this.scheduler;
            // Touches the scheduler's static state before dispatching.
            AtomicLongFieldUpdater stateUpdater = CoroutineScheduler.STATE_UPDATER;
            TaskMode taskMode = TaskMode.DEFAULT;
            // Dispatches as a default-mode task with tail dispatch off.
            coroutineScheduler.dispatch(block, taskMode, tailDispatch);
        } catch (RejectedExecutionException ex) {
            // the scheduler rejected the task, hand it to the fallback executor
            Dispatchers.FALLBACK.enqueue(block);
        }
    }
}
