package pl.evdedex.metro.operation;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.downloadmanager.DpsDownloadManager;
import pl.evdedex.metro.downloadmanager.DpsDownloadTask;
import pl.evdedex.metro.downloadmanager.DpsDownloadTaskStatus;
import pl.evdedex.metro.downloadmanager.IDpsDownloadTaskResponse;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Downloads a list of files through the DpsDownloadManager. doWork() calls prepareDownloads() and
 * startDownloads(), which starts each file with prepareAndStartDownload(), then waits for all of
 * them. The first failed file fails the operation and cancels the rest. Files go to a temp root
 * first and are moved to the destination root when complete. Pause, resume and cancel are passed
 * on to the files' download tasks.
 */
public abstract class FileListDownloadOperation extends Operation<OperationProgress> implements IDpsDownloadTaskResponse {

    /** Hears the bytes each file download of an operation makes. */
    public interface DownloadTaskProgressListener {
        /**
         * @param bytesDownloaded The bytes this file downloaded since the last call
         */
        void onDownloadTaskProgress(FileListDownloadOperation operation, DpsDownloadTask task, long bytesDownloaded);
    }

    protected final File _tempRoot;
    protected final File _root;
    protected final SettingsService _settingsService;
    private final DownloadTaskProgressListener _downloadTaskProgressListener;
    private final DpsDownloadManager _downloadManager;
    /** The source (href or file name) each started task downloads. */
    protected final Map<DpsDownloadTask, String> _taskToSourceMap = new ConcurrentHashMap<DpsDownloadTask, String>();

    /** Destination file to its unfinished task. */
    private final HashMap<File, DpsDownloadTask> _pendingDownloads = new HashMap<File, DpsDownloadTask>();
    /** Every task started, finished or not. */
    private final HashMap<File, DpsDownloadTask> _startedDownloads = new HashMap<File, DpsDownloadTask>();
    private final Map<DpsDownloadTask, Long> _taskBytes = new HashMap<DpsDownloadTask, Long>();
    private Throwable _failure = null;

    public FileListDownloadOperation(boolean changesState, File tempRoot, File root,
                                     DownloadTaskProgressListener downloadTaskProgressListener,
                                     DpsDownloadManager downloadManager, ThreadUtils threadUtils,
                                     BackgroundExecutor backgroundExecutor, SettingsService settingsService) throws IOException {
        super(changesState);
        tempRoot.mkdirs();
        if (!tempRoot.isDirectory()) {
            throw new IOException("Could not create the download folder " + tempRoot);
        }
        _isCancelable = true;
        _isPausable = true;
        _tempRoot = tempRoot;
        _root = root;
        _downloadTaskProgressListener = downloadTaskProgressListener;
        _downloadManager = downloadManager;
        _settingsService = settingsService;
    }

    //---------------------------------------------------------------------
    // Subclass hooks
    //---------------------------------------------------------------------

    /** The content the files belong to. */
    protected abstract Purgeable getPurgeable();

    /** Progress for the started downloads, or null when the total is not known. */
    protected abstract OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads);

    protected abstract void prepareDownloads() throws Exception;

    /** Starts the files with prepareAndStartDownload(). */
    protected abstract void startDownloads() throws Exception;

    /** Whether a source of the list is downloaded at all. */
    protected abstract boolean shouldDownload(String source);

    protected void onOperationSuccess() {
    }

    protected void onOperationFailure() {
    }

    //---------------------------------------------------------------------
    // Work
    //---------------------------------------------------------------------

    @Override
    protected void doWork() throws Throwable {
        try {
            checkForInterruption();
            prepareDownloads();
            startDownloads();
            synchronized (_pendingDownloads) {
                updateProgress(getOperationProgress(new HashMap<File, DpsDownloadTask>(_startedDownloads)));
                while (!_pendingDownloads.isEmpty() && _failure == null) {
                    _pendingDownloads.wait();
                }
            }
            if (_failure != null) {
                throw _failure;
            }
        } catch (Throwable t) {
            for (DpsDownloadTask task : getPendingTasks()) {
                task.cancel();
            }
            if (!isCancelRequested()) {
                onOperationFailure();
            }
            throw t;
        }
        onOperationSuccess();
    }

    /**
     * Starts the download of source, resolved against baseUrl, unless shouldDownload() refuses it.
     * @return the task, or null when the source is not downloaded
     */
    protected DpsDownloadTask prepareAndStartDownload(String baseUrl, String source, String md5, boolean saveExtractDirectory) throws IOException {
        if (!shouldDownload(source)) {
            DpsLog.v(DpsLogCategory.DOWNLOAD, "Skipping download of %s", source);
            return null;
        }
        String url = new URL(new URL(baseUrl), source).toString();
        return prepareAndStartDownload(url, _tempRoot, _root, source, md5, null, saveExtractDirectory);
    }

    /**
     * Starts the download of url to fileName.
     * @param saveExtractDirectory True to move the file to destRoot when complete; false to leave
     *                             it in tempRoot
     */
    protected DpsDownloadTask prepareAndStartDownload(String url, File tempRoot, File destRoot, String fileName, String md5,
                                                      List<NameValuePair> headers, boolean saveExtractDirectory) throws IOException {
        File temp = new File(tempRoot, fileName);
        File dest = saveExtractDirectory ? new File(destRoot, fileName) : temp;
        DpsDownloadTask task = _downloadManager.createDownload(new URL(url), temp, dest, md5, headers, this);
        if (task == null) {
            throw new IOException("Could not create the download of " + url);
        }
        _taskToSourceMap.put(task, fileName);
        synchronized (_pendingDownloads) {
            _pendingDownloads.put(dest, task);
            _startedDownloads.put(dest, task);
        }
        task.start();
        if (getState() == OperationState.PAUSED) {
            task.pause();
        }
        return task;
    }

    private List<DpsDownloadTask> getPendingTasks() {
        synchronized (_pendingDownloads) {
            return new ArrayList<DpsDownloadTask>(_pendingDownloads.values());
        }
    }

    //---------------------------------------------------------------------
    // Download task responses
    //---------------------------------------------------------------------

    @Override
    public void onTaskStarted(DpsDownloadTask task) {
        DpsLog.v(DpsLogCategory.DOWNLOAD, "Download started: %s", _taskToSourceMap.get(task));
    }

    @Override
    public void onTaskProgress(DpsDownloadTask task, long downloaded, long total) {
        long added;
        long current = 0;
        synchronized (_pendingDownloads) {
            Long before = _taskBytes.put(task, downloaded);
            added = downloaded - (before != null ? before : 0);
            for (long bytes : _taskBytes.values()) {
                current += bytes;
            }
        }
        OperationProgress progress = getProgress();
        if (progress instanceof FileListDownloadProgress) {
            ((FileListDownloadProgress) progress).setCurrentProgress(current);
        }
        if (_downloadTaskProgressListener != null && added > 0) {
            _downloadTaskProgressListener.onDownloadTaskProgress(this, task, added);
        }
    }

    @Override
    public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable exception) {
        synchronized (_pendingDownloads) {
            if (_pendingDownloads.remove(task.getDownloadToFile()) == null) {
                return;
            }
            if (status != DpsDownloadTaskStatus.SUCCEEDED && _failure == null) {
                _failure = exception != null ? exception
                        : status == DpsDownloadTaskStatus.CANCELLED ? new CancellationException("Download cancelled: " + _taskToSourceMap.get(task))
                        : new IOException("Download failed: " + _taskToSourceMap.get(task));
            }
            _pendingDownloads.notifyAll();
        }
        task.release();
    }

    //---------------------------------------------------------------------
    // Control
    //---------------------------------------------------------------------

    @Override
    public boolean cancel() {
        if (!super.cancel()) {
            return false;
        }
        for (DpsDownloadTask task : getPendingTasks()) {
            task.cancel();
        }
        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) {
            return false;
        }
        for (DpsDownloadTask task : getPendingTasks()) {
            task.pause();
        }
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) {
            return false;
        }
        for (DpsDownloadTask task : getPendingTasks()) {
            if (task.getStatus() == DpsDownloadTaskStatus.PAUSED) {
                task.resume();
            }
        }
        return true;
    }
}
