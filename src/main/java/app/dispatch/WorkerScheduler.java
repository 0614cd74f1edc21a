/*
 * Sends each task to one of two pools, chosen by its state. Thread names come from a counter that
 * both pools share, so the numbers interleave across the pools.
 */
package app.dispatch;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The worker pool behind {@link DefaultDispatcher}: non-blocking tasks run on {@code core}
 * threads, blocking tasks on a pool that adds a thread whenever none is idle, up to {@code max}.
 * Both pools name their daemon threads {@code name-worker-N} from one counter.
 */
public final class WorkerScheduler implements Executor {
    private final ThreadPoolExecutor cpuPool;
    private final ThreadPoolExecutor blockingPool;

    public WorkerScheduler(String name, long idleNs, int core, int max) {
        AtomicInteger counter = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, name + "-worker-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        // Core equals max and the queue is unbounded, so the pool never grows past core and extra
        // tasks wait in the queue. Core threads still time out after idleNs, so an idle scheduler
        // holds no threads.
        cpuPool = new ThreadPoolExecutor(core, core, idleNs, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<>(), factory);
        cpuPool.allowCoreThreadTimeOut(true);
        // A SynchronousQueue holds nothing, so each task goes to an idle thread or to a newly
        // created one. Once max threads are busy, execute throws RejectedExecutionException.
        blockingPool = new ThreadPoolExecutor(0, max, idleNs, TimeUnit.NANOSECONDS, new SynchronousQueue<>(), factory);
    }

    public void schedule(Runnable block, DeadKeyState state) {
        AbstractTask task;
        // An existing task object is reused and stamped with the new enqueue time and state
        // instead of being wrapped again.
        if (block instanceof AbstractTask) {
            task = (AbstractTask) block;
            task.enqueueTime = System.nanoTime();
            task.state = state;
        } else {
            task = new Task(block, System.nanoTime(), state);
        }
        (state.pendingDeadKey == 1 ? blockingPool : cpuPool).execute(task);
    }

    @Override
    public void execute(Runnable runnable) {
        schedule(runnable, SchedulerConfig.defaultTaskState);
    }
}
