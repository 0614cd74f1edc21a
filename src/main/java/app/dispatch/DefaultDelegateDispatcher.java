package app.dispatch;

import context.DispatchContext;
import coroutines.Dispatcher;

public final class DefaultDelegateDispatcher extends Dispatcher {
    public static final DefaultDelegateDispatcher INSTANCE = new DefaultDelegateDispatcher();

    @Override
    public final void dispatch(DispatchContext context, Runnable runnable) {
        // Shares the default dispatcher's scheduler but submits with the blocking task state.
        DefaultDispatcher.INSTANCE.scheduler.schedule(runnable, SchedulerConfig.blockingTaskState);
    }
}
