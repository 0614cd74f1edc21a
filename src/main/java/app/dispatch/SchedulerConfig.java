/*
 * Fixed settings for the shared worker pools: at least two CPU threads even on a single core, a
 * 60-second idle timeout expressed in nanoseconds, and one shared task state per mode.
 */
package app.dispatch;

import java.util.concurrent.TimeUnit;

/**
 * Constants of the shared scheduler behind {@link DefaultDispatcher}. A task state's int is its
 * mode: 0 runs on the CPU pool, 1 is blocking work that may grow the pool.
 */
public final class SchedulerConfig {
    public static final int corePoolSize = Math.max(2, Runtime.getRuntime().availableProcessors());
    /**
     * That is 2,097,150, the ceiling for blocking threads.
     */
    public static final int maxPoolSize = (1 << 21) - 2;
    public static final long idleWorkerKeepAlive = TimeUnit.SECONDS.toNanos(60);
    public static final String schedulerName = "DefaultDispatcher";
    public static final DeadKeyState defaultTaskState = new DeadKeyState(0);
    public static final DeadKeyState blockingTaskState = new DeadKeyState(1);

    private SchedulerConfig() {
    }
}
