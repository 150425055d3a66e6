/*
 * Callbacks a download task invokes on its owner with itself and the outcome or byte counts.
 */
package pl.evdedex.metro.downloadmanager;

// implement to track download/error progress
public interface IDpsDownloadTaskResponse {

    void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable exception);

    void onTaskProgress(DpsDownloadTask task, long downloaded, long total);

    void onTaskStarted(DpsDownloadTask task);

}
