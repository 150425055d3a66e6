/*
 * Runs a TaskScheduler with a limit of one on an executor that only collects tasks, so the test
 * decides when each task runs and can see what the scheduler hands over. Pausing holds back the
 * queued task, and resuming hands it over.
 */
package pl.evdedex.metro.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {
    static class Queue extends LinkedBlockingQueue<Runnable> implements TaskQueue<Runnable> {
    }

    @Test
    public void runsAtMostTheLimitAndHoldsQueuedTasksWhilePaused() {
        List<Runnable> submitted = new ArrayList<>();
        // This executor runs nothing; tasks stay in submitted until the test runs them by hand.
        Executor held = submitted::add;
        TaskScheduler<Runnable> scheduler = new TaskScheduler<>(held, new Queue(), 1);
        List<String> ran = new ArrayList<>();
        scheduler.schedule(() -> ran.add("a"));
        scheduler.schedule(() -> ran.add("b"));
        // With a limit of one, only a is handed over, and b waits in the queue.
        assertEquals(1, submitted.size());
        scheduler.pause();
        // Task a finishes while the scheduler is paused: its slot frees up, but b is not handed
        // over and no task counts as running.
        submitted.get(0).run();
        assertEquals(1, submitted.size());
        assertTrue(scheduler.getRunningTasks().isEmpty());
        scheduler.resume();
        // Resuming hands b to the executor as the second submission.
        assertEquals(2, submitted.size());
        submitted.get(1).run();
        assertEquals(List.of("a", "b"), ran);
    }
}
