/*
 * Tests dead-key composition, the order in which Task runs its block and checks its state, and the
 * default coroutine dispatcher, all under Robolectric. The dispatcher tests run real work on
 * worker threads and wait on latches for at most five seconds, so a stuck pool fails the test
 * instead of hanging it.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    @Test
    public void deadKeyCombinesWithTheNextCharacter() {
        DeadKeyState state = new DeadKeyState();
        // The high bit marks 0x60 as a dead key: combine returns the plain backtick and keeps 0x60
        // pending until the next character arrives.
        assertEquals('`', (char) state.combine(0x80000060));
        assertEquals(0x60, state.pendingDeadKey);
        assertEquals('à', (char) state.combine('a'));
        assertEquals(0, state.pendingDeadKey);
        // A pending accent followed by a letter with no composed form returns the letter unchanged
        // and still clears the pending key.
        state.combine(0x80000060);
        assertEquals('q', (char) state.combine('q'));
        assertEquals(0, state.pendingDeadKey);
    }

    @Test
    public void taskRunsItsBlockThenChecksItsState() {
        AtomicInteger runs = new AtomicInteger();
        Runnable block = runs::incrementAndGet;
        Task task = new Task(block, 5L, new DeadKeyState(0));
        task.run();
        assertEquals(1, runs.get());
        try {
            // With a null state the block still runs first (runs reaches 2), and the
            // NullPointerException comes only after it, so the state check follows the block.
            new Task(block, 5L, null).run();
            fail();
        } catch (NullPointerException expected) {
            assertEquals(2, runs.get());
        }
    }

    @Test
    public void defaultDispatcherRunsOnItsWorkersAndRefusesClose() throws Exception {
        String[] thread = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        DefaultDispatcher.INSTANCE.dispatch(EmptyCoroutineContext.INSTANCE, () -> {
            thread[0] = Thread.currentThread().getName() + (Thread.currentThread().isDaemon() ? " daemon" : "");
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(thread[0], thread[0].matches("DefaultDispatcher-worker-\\d+ daemon"));
        // runBlocking on this dispatcher returns the name of the thread the block ran on, which
        // shows the coroutine was moved onto a worker.
        String onWorker = BuildersKt.runBlocking(DefaultDispatcher.INSTANCE, (scope, continuation) -> Thread.currentThread().getName());
        assertTrue(onWorker, onWorker.startsWith("DefaultDispatcher-worker-"));
        try {
            DefaultDispatcher.INSTANCE.close();
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("Dispatchers.Default cannot be closed", e.getMessage());
        }
    }

    @Test
    public void blockingTasksGrowThePoolPastItsCore() throws Exception {
        // There is one more task than corePoolSize and each blocks on release, so they can all
        // start only if the scheduler adds a thread beyond its core.
        int count = SchedulerConfig.corePoolSize + 1;
        CountDownLatch started = new CountDownLatch(count);
        CountDownLatch release = new CountDownLatch(1);
        Set<String> threads = ConcurrentHashMap.newKeySet();
        for (int i = 0; i < count; i++) {
            DefaultDelegateDispatcher.INSTANCE.dispatch(EmptyCoroutineContext.INSTANCE, () -> {
                threads.add(Thread.currentThread().getName());
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        boolean allStarted = started.await(5, TimeUnit.SECONDS);
        // Release is counted down before the assertion, so the blocked workers are freed even when
        // the await timed out.
        release.countDown();
        assertTrue(allStarted);
        assertEquals(count, threads.size());
        for (String name : threads) {
            assertTrue(name, name.startsWith("DefaultDispatcher-worker-"));
        }
    }
}
