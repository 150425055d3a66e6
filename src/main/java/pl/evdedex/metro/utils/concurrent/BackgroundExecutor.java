package pl.evdedex.metro.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used for quick background work off of the UI thread. Backed by a cached thread pool.
 *
 */
@Singleton
public class BackgroundExecutor implements Executor {
    /**
     * Cached pool: it starts a thread whenever none is idle, has no upper bound, and ends threads
     * that stay idle for 60 seconds.
     */
    private Executor _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));

    @Inject
    public BackgroundExecutor() { }

    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
