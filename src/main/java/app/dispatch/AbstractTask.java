/*
 * Base for runnable work items carrying a public enqueue time and DeadKeyState, both set at
 * construction.
 */
package app.dispatch;

public abstract class AbstractTask implements Runnable {
    public long enqueueTime;
    public DeadKeyState state;

    public AbstractTask(long enqueueTime, DeadKeyState state) {
        this.enqueueTime = enqueueTime;
        this.state = state;
    }
}
