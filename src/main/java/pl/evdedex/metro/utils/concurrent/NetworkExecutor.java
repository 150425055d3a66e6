/*
 * Runs tasks on up to five named pool threads and queues any excess without limit.
 */
package pl.evdedex.metro.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used when IO operations dominate.
 */
@Singleton
public class NetworkExecutor implements Executor {
    /**
     * Because the queue is unbounded, the pool never exceeds five threads; a sixth concurrent task
     * waits in the queue instead of being rejected.
     */
    private ThreadPoolExecutor _instance
            = new ThreadPoolExecutor(5,
                                     5,
                                     1,
                                     TimeUnit.SECONDS,
                                     new LinkedBlockingQueue<Runnable>(),
                                     ThreadUtils.getNamedThreadFactory("NetworkExecutor"));

    @Inject
    public NetworkExecutor() {
        // Field initializers have already run, so the pool exists here; this lets even core
        // threads exit after the one-second keep-alive, so an idle pool holds no threads.
        _instance.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
