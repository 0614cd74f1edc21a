/*
 * Scheduler work item that wraps a Runnable with its enqueue time and state. run delegates to the
 * wrapped block, and toString prints the block's class, hex identity, time and state.
 */
package app.dispatch;

import kotlinx.coroutines.DebugStringsKt;

public final class Task extends AbstractTask {
    public final Runnable block;

    public Task(Runnable runnable, long enqueueTime, DeadKeyState deadKeyState) {
        super(enqueueTime, deadKeyState);
        this.block = runnable;
    }

    public final String toString() {
        return "Task[" + block.getClass().getSimpleName() + '@' + DebugStringsKt.getHexAddress(block) + ", " + this.enqueueTime + ", " + this.state + ']';
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            this.block.run();
        } finally {
            this.state.getClass();
        }
    }
}
