/*
 * Queue contract that TaskScheduler relies on; it treats a null poll() as no waiting task.
 */
package pl.evdedex.metro.utils.concurrent;

public interface TaskQueue<T extends Runnable> {
    public boolean add(T task);

    public T poll();

    public void clear();
}
