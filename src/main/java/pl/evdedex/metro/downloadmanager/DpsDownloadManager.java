/*
 * Singleton coordinator for file downloads. It owns a fixed pool of worker threads and keeps one
 * runnable per destination path. createDownload returns a fresh task that wraps either an existing
 * runnable for that path or a new one from the factory. That lets several tasks share one
 * transfer. Runnables receive this manager and can call the package-private resume, stop and
 * cancel methods. resume submits a runnable to the pool. stop cancels its future. cancel also
 * forgets the destination, so the next request for that path starts a new runnable. All map
 * changes happen while holding the manager's monitor.
 */
package pl.evdedex.metro.downloadmanager;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.logging.LoggingService;

@Singleton
public class DpsDownloadManager {

    /**
     * Used only for the pool's keep-alive, which is zero, so the unit has no practical effect.
     */
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;

    @Inject
    DpsDownloadRunnableFactory _downloadRunnableFactory;

    @Inject
    LoggingService _loggingService;

    private final BlockingQueue<Runnable> _downloadWorkQueue;
    private final ThreadPoolExecutor _downloadThreadPool;
    /**
     * Keyed by the destination file's toString. An entry lives from creation until
     * cancelTaskRunnable removes it.
     */
    private final Map<String, DpsDownloadRunnable> _currentRunnableMap;
    /**
     * Holds the future from the latest submission of each runnable, so that stopTaskRunnable can
     * cancel it later.
     */
    private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;

    @Inject
    public DpsDownloadManager() {
        // inject
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // create thread pool
        _downloadWorkQueue = new LinkedBlockingDeque<Runnable>();
        // Core and maximum size are both 34, so at most 34 downloads run at once. The deque is
        // unbounded, so further submissions wait in the queue instead of being rejected.
        _downloadThreadPool = new ThreadPoolExecutor(34, 34, 0, KEEP_ALIVE_TIME_UNIT, _downloadWorkQueue);

        // create maps
        _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
        _submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
    }

    /**
     * Returns null when validation fails, otherwise a new task bound to a shared or new runnable.
     * The task is not started; the caller must call start on it.
     */
    public DpsDownloadTask createDownload(URL from, File temp, File to, String md5, List<NameValuePair> requestHeaders, IDpsDownloadTaskResponse response) {
        // check parameters
        String message = null;
        // Checks run in order, so only the first null among url, temp, destination and response is
        // reported. md5 and requestHeaders may be null.
        if (from == null)
            message = "url parameter passed to DpsDownloadManager.createDownload is null";
        else if (temp == null)
            message = "temp parameter passed to DpsDownloadManager.createDownload is null";
        else if (to == null)
            message = "destination parameter passed to DpsDownloadManager.createDownload is null";
        else if (response == null)
            message = "response parameter passed to DpsDownloadManager.createDownload is null";

        DpsDownloadTask task;
        // Failures are written both to the local debug log and to the logging service as a
        // missing-data download error.
        if (message != null) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, message);
            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
                    .setMessage(message)
                    .send();
            task = null;
        }

        else {
            // create new runnable or restore old one
            DpsDownloadRunnable runnable;
            // The look-up and insert are done under the monitor, so two concurrent calls for the
            // same destination end up sharing a single runnable.
            synchronized (this) {
                String key = to.toString();
                runnable = _currentRunnableMap.get(key);
                if (runnable == null) {
                    // The arguments of a later call for an existing destination are ignored. For
                    // example, a second request for the same file with a different URL reuses the
                    // first runnable and its URL.
                    runnable = _downloadRunnableFactory.createRunnable(this, from, temp, to, md5, requestHeaders);
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createRunnable(%d)", runnable.hashCode());
                    _currentRunnableMap.put(key, runnable);
                }
            }

            // create task and return it
            task = new DpsDownloadTask(runnable, response);
            DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createDownload(task=%d, runnable=%d)", task.hashCode(), runnable.hashCode());
        }

        return task;
    }

    /**
     * Each call submits again and overwrites the map entry, so only the most recent future can
     * later be cancelled.
     */
    void resumeTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            // submit task runnable
            Future<?> taskFuture = _downloadThreadPool.submit(taskRunnable);

            // add to submitted map
            _submittedRunnableMap.put(taskRunnable, taskFuture);
        }
    }

    /**
     * Does nothing if the runnable has no recorded future, including when it was already stopped.
     */
    void stopTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            // remove runnable from submitted map
            Future<?> taskFuture = _submittedRunnableMap.get(taskRunnable);
            if (taskFuture != null) {
                _submittedRunnableMap.remove(taskRunnable);

                // stop task runnable
                if (taskFuture.isDone() == false && taskFuture.isCancelled() == false) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.stopTaskRunnable(%d)", taskRunnable.hashCode());
                    taskFuture.cancel(true);
                    _downloadThreadPool.remove(taskRunnable);
                }
            }
        }
    }

    /**
     * Dropping the path key before stopping makes a later createDownload for the same destination
     * build a new runnable. The nested synchronized call re-enters the same monitor.
     */
    void cancelTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            // remove runnable from current map
            String key = taskRunnable.getDownloadToFile().toString();
            _currentRunnableMap.remove(key);

            // stop task runnable
            stopTaskRunnable(taskRunnable);
        }
    }
}
