package pl.evdedex.metro.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Assigns tasks to an Executor, running at most a fixed number of them
 * at once. Supports pausing the scheduler. When paused, the scheduler
 * will only add tasks to the task queue. It will not run any tasks until
 * resume() is called.
 * <p/>
 * This task scheduler uses a single TaskQueue, allowing the queue to decide which order that tasks are executed in via its poll() method.
 * Running out of memory at the TaskQueue level is not guarded against.
 * <p/>
 * All methods are synchronized.
 *
 */
public class TaskScheduler<T extends Runnable> {

    private final Set<T> _runningTasks = new LinkedHashSet<T>();
    private final Executor _executor;
    private final TaskQueue<T> _queue;
    private final int _maxSimultaneousTasks;
    private boolean _isPaused = false;

    /**
     * Keyed by the task's equals and hashCode, like the running set; an entry exists only while
     * its task counts as running.
     */
    private Map<T, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<T, ListenableFuture<Void>>();

    public TaskScheduler(Executor executor, TaskQueue<T> taskQueue, int maxSimultaneousTasks) {
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }

        _executor = executor;
        _queue = taskQueue;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public synchronized void schedule(T task) {
        if (hasCapacityToRun() && !_isPaused) {
            ListenableFutureTask<Void> wrapper = wrap(task);
            // Recorded before execute: if the executor runs the wrapper inline, its completion
            // listener fires before execute returns and must find the task.
            _taskToWrapper.put(task, wrapper);
            _runningTasks.add(task);
            _executor.execute(wrapper);
        } else {
            _queue.add(task);
        }
    }

    public synchronized void resume() {
        if (_isPaused) {
            _isPaused = false;
            // Starts queued tasks until every slot is in use; further ones start as running tasks complete.
            while (!_isPaused && hasCapacityToRun()) {
                T runnable = _queue.poll();
                if (runnable == null) {
                    break;
                }
                schedule(runnable);
            }
        }
    }

    public synchronized void pause() {
        // Running tasks continue; only new starts are held back.
        _isPaused = true;
    }

    public synchronized boolean isPaused() {
        return _isPaused;
    }

    public synchronized void cancel(Runnable runnable) {
        ListenableFuture<Void> task = _taskToWrapper.get(runnable);
        // Queued tasks have no wrapper and are not affected. Cancelling fires the completion
        // listener, which frees the slot.
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Cancel all tasks. This also clears the queue so no queued tasks will execute.
     */
    public synchronized void cancelAll() {
        // Cleared first so the listeners fired by each cancel find nothing to start.
        _queue.clear();

        // remove everything
        Iterator<T> i = _runningTasks.iterator();
        while (i.hasNext()) {
            ListenableFuture<Void> wrapper = _taskToWrapper.get(i.next());
            // Removed through the iterator before cancel, because cancel reenters onTaskComplete
            // on this thread and would otherwise alter the set mid-iteration.
            i.remove();
            wrapper.cancel(true);
        }
    }

    /**
     * Removes references to all running tasks without cancelling them. The tasks may still be running, but the
     * scheduler will begin execution of queued tasks ignoring the running tasks.
     */
    public synchronized void clearRunningTasks() {
        for (T task : _runningTasks) {
            _taskToWrapper.remove(task);
        }

        _runningTasks.clear();

        runNextTask();
    }

    /**
     * @return a copy of the set of tasks that are presently executing in the Executor.
     */
    public synchronized Set<T> getRunningTasks() {
        return new LinkedHashSet<T>(_runningTasks);
    }

    synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Forgets the finished task and runs the next queued one.
     */
    private synchronized void onTaskComplete(Runnable task) {
        _taskToWrapper.remove(task);
        _runningTasks.remove(task);

        runNextTask();
    }

    private synchronized ListenableFutureTask<Void> wrap(Runnable task) {
        // Exceptions thrown by the task are captured in the future and never reach the executor's
        // thread.
        ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
        wrapper.addListener(new Runnable() {
                                @Override
                                public void run() {
                                    onTaskComplete(task);
                                }
            },
            MoreExecutors.directExecutor()); // runs on the thread that completes the task.

        return wrapper;
    }

    private synchronized void runNextTask() {
        if (!_isPaused) {
            // If the limit is still reached, schedule puts the task straight back in the queue.
            T runnable = _queue.poll();
            if (runnable != null) {
                // run on executor
                schedule(runnable);
            }
        }
    }
}
