/*
 * Coroutine dispatcher that sends every task to the shared Default dispatcher's worker scheduler,
 * tagged with the blocking task state rather than the default one.
 */
package app.dispatch;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

public final class DefaultDelegateDispatcher extends CoroutineDispatcher {
    public static final DefaultDelegateDispatcher INSTANCE = new DefaultDelegateDispatcher();

    @Override
    public final void dispatch(CoroutineContext context, Runnable runnable) {
        DefaultDispatcher.INSTANCE.scheduler.schedule(runnable, SchedulerConfig.blockingTaskState);
    }
}
