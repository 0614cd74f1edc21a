/*
 * Process-wide coroutine dispatcher backed by one WorkerScheduler that is built from
 * SchedulerConfig when the class loads. Every dispatch tags its runnable with the default task
 * state. The same scheduler serves as the Executor and is reused by DefaultDelegateDispatcher.
 */
package app.dispatch;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;

public final class DefaultDispatcher extends ExecutorCoroutineDispatcher {
    public static final DefaultDispatcher INSTANCE;
    public WorkerScheduler scheduler;

    static {
        // The scheduler is assigned before INSTANCE is published, so code that reads
        // INSTANCE.scheduler after class initialization sees it set.
        DefaultDispatcher dispatcher = new DefaultDispatcher();
        dispatcher.scheduler = new WorkerScheduler(SchedulerConfig.schedulerName, SchedulerConfig.idleWorkerKeepAlive, SchedulerConfig.corePoolSize, SchedulerConfig.maxPoolSize);
        INSTANCE = dispatcher;
    }

    @Override
    public final String toString() {
        return "Dispatchers.Default";
    }

    @Override
    public final void dispatch(CoroutineContext context, Runnable runnable) {
        scheduler.schedule(runnable, SchedulerConfig.defaultTaskState);
    }

    @Override
    public final Executor getExecutor() {
        return scheduler;
    }

    @Override
    public final void close() {
        // Always throws, so the shared scheduler cannot be shut down through this dispatcher.
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }
}
