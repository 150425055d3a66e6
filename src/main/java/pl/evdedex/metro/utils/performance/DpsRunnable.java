package pl.evdedex.metro.utils.performance;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;

/**
 * Wraps a runnable posted to the UI thread to log how long it waited in the queue and how long it
 * ran (used while PERFORMANCE logging is enabled).
 */
public class DpsRunnable implements Runnable {
    private final Runnable _runnable;
    private final long _createdTime = System.currentTimeMillis();

    public DpsRunnable(Runnable runnable) {
        _runnable = runnable;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        _runnable.run();
        long end = System.currentTimeMillis();
        DpsLog.v(DpsLogCategory.PERFORMANCE, "Runnable %s waited %d ms, ran %d ms",
                _runnable.getClass().getName(), start - _createdTime, end - start);
    }
}
