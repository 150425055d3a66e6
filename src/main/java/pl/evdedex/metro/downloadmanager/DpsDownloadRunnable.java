/*
 * Holds the state of one download shared by its attached tasks: _submitted marks a run queued with
 * the manager, _succeeded a finished download, and _stopCount the stops so far. Task calls change
 * that state under the object's monitor and ask the manager to queue, stop or cancel the runnable.
 * run, serialised by _runLock, does the transfer and reports start, progress and result to each
 * task. A run overtaken by a stop returns without reporting, and the next run continues from the
 * temp file through an HTTP Range request.
 */
package pl.evdedex.metro.downloadmanager;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.utils.HttpUtils;

/**
 * Downloads one URL into a temp file and then moves it to its destination, for every task
 * attached to it. A stopped download (all tasks paused, or cancelled) goes on from the bytes
 * already in the temp file when it is resumed. The md5, when given, is checked as hex.
 */
public class DpsDownloadRunnable implements Runnable {

    /**
     * Each read takes up to 16 KB, and progress is reported after each chunk.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    @Inject
    HttpUtils _httpUtils;

    private final DpsDownloadManager _downloadManager;
    private final URL _from;
    private final File _temp;
    private final File _to;
    private final String _md5;
    private final List<NameValuePair> _requestHeaders;

    /**
     * Guarded by this object's monitor. Callbacks iterate over copies taken by getTasks.
     */
    private final List<DpsDownloadTask> _tasks = new ArrayList<DpsDownloadTask>();
    /** Only one run at a time writes the temp file. */
    private final Object _runLock = new Object();
    /**
     * True from when resume queues a run until that run finishes or a stop clears it. run does
     * nothing while it is false.
     */
    private boolean _submitted = false;
    private boolean _succeeded = false;
    /** Counts stops; a run that sees it change was stopped and reports nothing. */
    private int _stopCount = 0;
    /**
     * The call in flight, kept so stop can cancel it. It is set only while _stopCount still
     * matches the run.
     */
    private Call _call = null;

    public DpsDownloadRunnable(DpsDownloadManager downloadManager, URL from, File temp, File to, String md5, List<NameValuePair> requestHeaders) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _downloadManager = downloadManager;
        _from = from;
        _temp = temp;
        _to = to;
        _md5 = md5;
        _requestHeaders = requestHeaders;
    }

    public File getDownloadToFile() {
        return _to;
    }

    synchronized void attachTask(DpsDownloadTask task) {
        _tasks.add(task);
    }

    synchronized void detachTask(DpsDownloadTask task) {
        _tasks.remove(task);
    }

    void start(DpsDownloadTask task) {
        resume(task);
    }

    void resume(DpsDownloadTask task) {
        boolean alreadyDone;
        synchronized (this) {
            // A download that already succeeded and whose file still exists is reported to the
            // task at once instead of being fetched again. Otherwise a run is queued unless one is
            // already submitted.
            alreadyDone = _succeeded && _to.exists();
            if (!alreadyDone && !_submitted) {
                _submitted = true;
                _succeeded = false;
                _downloadManager.resumeTaskRunnable(this);
            }
        }
        if (alreadyDone) {
            // The callback is made outside the lock.
            task.onTaskRunnableDone(DpsDownloadTaskStatus.SUCCEEDED, null);
        }
    }

    /** Stops the download once no attached task is downloading any more. */
    void pause(DpsDownloadTask task) {
        synchronized (this) {
            // While any attached task still reports DOWNLOADING, the download goes on.
            if (!hasTaskWithStatus(DpsDownloadTaskStatus.DOWNLOADING)) {
                stop();
                _downloadManager.stopTaskRunnable(this);
            }
        }
    }

    /** Ends the task as cancelled; the download itself ends once no task wants it any more. */
    void cancel(DpsDownloadTask task) {
        synchronized (this) {
            if (!hasTaskWithStatus(DpsDownloadTaskStatus.DOWNLOADING)) {
                stop();
                // With no downloading task left, the download stops. If some task is only paused,
                // the runnable is stopped; otherwise it is cancelled.
                if (!hasTaskWithStatus(DpsDownloadTaskStatus.PAUSED)) {
                    _downloadManager.cancelTaskRunnable(this);
                } else {
                    _downloadManager.stopTaskRunnable(this);
                }
            }
        }
        // The cancelling task always gets CANCELLED, even when the download goes on for others.
        task.onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
    }

    private boolean hasTaskWithStatus(DpsDownloadTaskStatus status) {
        for (DpsDownloadTask task : _tasks) {
            if (task.getStatus() == status) {
                return true;
            }
        }
        return false;
    }

    private void stop() {
        // Bumping the count tells the running download, at its next check, that its result no
        // longer counts. Cancelling the call makes a blocked execute or read end with an
        // exception.
        _stopCount++;
        _submitted = false;
        if (_call != null) {
            _call.cancel();
            _call = null;
        }
    }

    private synchronized List<DpsDownloadTask> getTasks() {
        // Returns a copy, so task callbacks run without holding the monitor, and an attach or
        // detach during them cannot disturb the loop.
        return new ArrayList<DpsDownloadTask>(_tasks);
    }

    @Override
    public void run() {
        // Holding _runLock for the whole run keeps two runs from writing the temp file at once.
        synchronized (_runLock) {
            int stopCount;
            synchronized (this) {
                if (!_submitted) {
                    return;
                }
                // Captures the stop count; any stop during the download makes it differ at the
                // check below.
                stopCount = _stopCount;
            }
            for (DpsDownloadTask task : getTasks()) {
                task.onTaskRunnableStarted();
            }
            DpsDownloadTaskStatus status;
            Throwable exception = null;
            try {
                download(stopCount);
                status = DpsDownloadTaskStatus.SUCCEEDED;
            } catch (Throwable t) {
                status = DpsDownloadTaskStatus.FAILED;
                exception = t;
            }
            List<DpsDownloadTask> tasks;
            synchronized (this) {
                // A stopped run reports nothing and leaves _submitted and _succeeded as stop left
                // them.
                if (stopCount != _stopCount) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable stopped: %s", _from);
                    return;
                }
                _submitted = false;
                _succeeded = status == DpsDownloadTaskStatus.SUCCEEDED;
                _call = null;
                tasks = new ArrayList<DpsDownloadTask>(_tasks);
            }
            if (exception != null) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, exception, "Download failed: %s", _from);
            }
            for (DpsDownloadTask task : tasks) {
                // Tasks already cancelled got their CANCELLED callback from cancel and are
                // skipped.
                if (task.getStatus() != DpsDownloadTaskStatus.CANCELLED) {
                    task.onTaskRunnableDone(status, exception);
                }
            }
        }
    }

    private void download(int stopCount) throws IOException, DistributionException {
        // Bytes already in the temp file from an earlier, stopped run.
        long existing = _temp.exists() ? _temp.length() : 0;
        Request.Builder builder = _httpUtils.createRequestBuilder().url(_from);
        if (_requestHeaders != null) {
            for (NameValuePair header : _requestHeaders) {
                builder.addHeader(header.getName(), header.getValue());
            }
        }
        if (existing > 0) {
            // For example, with 1000 bytes in the temp file the header is "bytes=1000-".
            builder.header("Range", "bytes=" + existing + "-");
        }
        Request request = builder.build();
        Call call = _httpUtils.getHttpClient().newCall(request);
        synchronized (this) {
            // A stop between building the call and this point returns without sending the request.
            // run then sees the changed count and reports nothing.
            if (stopCount != _stopCount) {
                return;
            }
            _call = call;
        }
        Response response = call.execute();
        try {
            if (!response.isSuccessful()) {
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Download failed with HTTP " + response.code(),
                        null, request.url(), response.code());
            }
            // Only a 206 answer appends. With 1000 bytes kept and a 206 of length 500, progress
            // starts at 1000 and total is 1500. A 200 of length 1500 rewrites the file from 0 with
            // total 1500. An unknown length gives total -1.
            boolean append = response.code() == 206;
            long downloaded = append ? existing : 0;
            long length = response.body().contentLength();
            long total = length >= 0 ? downloaded + length : -1;

            _temp.getParentFile().mkdirs();
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(_temp, append);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    for (DpsDownloadTask task : getTasks()) {
                        task.onTaskRunnableProgress(downloaded, total);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            response.body().close();
        }

        // The md5 is compared as hex, ignoring case. On a mismatch the temp file is deleted, so
        // the next attempt starts from zero.
        if (_md5 != null && !_md5.equalsIgnoreCase(Files.asByteSource(_temp).hash(Hashing.md5()).toString())) {
            _temp.delete();
            throw new IOException("MD5 mismatch for " + _from);
        }
        // Nothing is moved when the temp file is the destination itself. Otherwise any old
        // destination file is deleted first.
        if (!_temp.equals(_to)) {
            _to.getParentFile().mkdirs();
            _to.delete();
            // When renameTo fails, the file is copied instead and the temp file removed.
            if (!_temp.renameTo(_to)) {
                Files.copy(_temp, _to);
                _temp.delete();
            }
        }
    }
}
