/*
 * Thread helpers: named thread factories, a main-thread check, and ways to run, post or remove
 * work on the main looper. With performance logging on, each runnable is wrapped in DpsRunnable
 * and the wrapper is stored in a static map keyed by the original runnable. Removal can then find
 * what the handler actually holds. The map and the handler are shared by all instances.
 */
package pl.evdedex.metro.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.utils.performance.DpsRunnable;

@Singleton
public class ThreadUtils {
    /**
     * Holds only the latest wrapper for each caller runnable; every access synchronizes on the map
     * itself because these methods may be called from any thread.
     */
    private static final HashMap<Runnable, DpsRunnable> _runnableMap = new HashMap<Runnable, DpsRunnable>();

    public static ThreadFactory getNamedThreadFactory(final String name) {
        return new ThreadFactory() {
            private int count = 0;
            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                // For the name "NetworkExecutor" this factory's threads become
                // NetworkExecutor-Thread-0, then NetworkExecutor-Thread-1; the counter belongs to
                // this factory and is guarded by the synchronized method.
                thread.setName(name + "-Thread-" + count++);
                return thread;
            }
        };
    }

    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ThreadUtils() { }

    public boolean isMainThread() {
        // A thread with no looper gets null from myLooper(), so it counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void runOnUiThread(final Runnable runnable) {
        Runnable actualRunnable = runnable;
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            actualRunnable = new DpsRunnable(runnable);
            synchronized (_runnableMap) {
                _runnableMap.put(runnable, (DpsRunnable)actualRunnable);
            }
        }

        // On the main thread the work runs inline before this method returns; on any other thread
        // it waits behind the messages already queued on the main looper.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            actualRunnable.run();
        } else {
            _uiHandler.post(actualRunnable);
        }
    }

    /**
     * Post a runnable on the UI Thread
     *
     * @param runnable        The runnable to post
     * @param delayMillis     The delay
     * @param removeCallbacks If pending posts of the same runnable should be removed first. False will allow all runnables to be posted independently of their call order
     */
    public void postOnUiThread(final Runnable runnable, long delayMillis, boolean removeCallbacks) {
        Runnable actualRunnable = runnable;
        if (removeCallbacks) {
            if (DpsLogCategory.PERFORMANCE.isEnabled()) {
                synchronized (_runnableMap) {
                    // The handler holds the wrapper, not the caller's runnable, so the wrapper
                    // recorded by the earlier post is what has to be removed.
                    actualRunnable = _runnableMap.get(runnable);
                    if (actualRunnable != null) {
                        _runnableMap.remove(runnable);
                    }
                }
            }
            _uiHandler.removeCallbacks(actualRunnable);
        }

        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            // Replaces the map entry, so only this latest post of the runnable can later be found
            // and removed.
            actualRunnable = new DpsRunnable(runnable);
            synchronized (_runnableMap) {
                _runnableMap.put(runnable, (DpsRunnable)actualRunnable);
            }
        }

        if (delayMillis > 0) {
            _uiHandler.postDelayed(actualRunnable, delayMillis);
        } else {
            _uiHandler.post(actualRunnable);
        }
    }

    public void post(View view, final Runnable runnable) {
        // Posts through the view, bypassing the wrapper and the map.
        view.post(runnable);
    }

    public void removeUiThreadRunnable(final Runnable runnable) {
        Runnable actualRunnable = runnable;

        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
            synchronized (_runnableMap) {
                actualRunnable = _runnableMap.get(runnable);
                if (actualRunnable != null) {
                    _runnableMap.remove(runnable);
                }
            }
        }

        // This is null when performance logging is on and no wrapper was recorded for the
        // runnable; in that case nothing is removed.
        if (actualRunnable != null) {
            _uiHandler.removeCallbacks(actualRunnable);
        }
    }
}
