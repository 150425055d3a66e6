package pl.evdedex.metro.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A TaskQueue that uses the given comparator to prioritize
 * which task is returned on a poll.
 *
 * @param <T> a {@link Runnable} task.
 */
public class PrioritizedTaskQueue<T extends Runnable> extends PriorityBlockingQueue<T> implements TaskQueue<T> {
    private static final long serialVersionUID = 6380105380615106434L;

    public PrioritizedTaskQueue(int priorityQueueInitialCapacity, Comparator<Runnable> priorityComparator) {
        // A capacity below one throws IllegalArgumentException; the queue still grows without
        // limit, and tasks of equal priority come out in no fixed order.
        super(priorityQueueInitialCapacity, priorityComparator);
    }
}
