/*
 * Per-caller handle on a shared download runnable. It tracks its own status and forwards start,
 * pause, resume and cancel to the runnable. Runnable callbacks come back through the
 * package-private on... methods and are passed to the response listener. Start and progress are
 * passed on only while the task is downloading. State changes requested by the caller are
 * serialized on a private lock.
 */
package pl.evdedex.metro.downloadmanager;

import java.io.File;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;

public class DpsDownloadTask {
	
	/**
	 * Stays UNKNOWN until start is called, so start and progress callbacks that arrive earlier are
	 * dropped.
	 */
	private DpsDownloadTaskStatus _status = DpsDownloadTaskStatus.UNKNOWN;
	private final Object _lock = new Object();

	private final DpsDownloadRunnable _taskRunnable;
	private final IDpsDownloadTaskResponse _response;
	
	public DpsDownloadTask(DpsDownloadRunnable taskRunnable, IDpsDownloadTaskResponse response) {
		// attach task runnable
		_taskRunnable = taskRunnable;
		// The task registers with the runnable from its constructor. release later undoes this
		// registration.
		_taskRunnable.attachTask(this);
		
		// response
		_response = response;
	}

	public File getDownloadToFile() {
		return _taskRunnable.getDownloadToFile();
	}
	
	public DpsDownloadTaskStatus getStatus() {
		return _status;
	}

	public void start() {
		synchronized (_lock) {
			// The status is set before the runnable is told to start, so a start callback made
			// during the call passes the DOWNLOADING check.
			_status = DpsDownloadTaskStatus.DOWNLOADING;
			
			_taskRunnable.start(this);
		}
	}

	public void pause() {
		synchronized (_lock) {
            // A cancelled task cannot be paused or resumed. The request is only logged. Pausing an
            // already paused task goes through again.
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)", _status.toString());
                return;
            }
            _status = DpsDownloadTaskStatus.PAUSED;
			_taskRunnable.pause(this);
		}
	}

	public void resume() {
		synchronized (_lock) {
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)", _status.toString());
                return;
            }
            _status = DpsDownloadTaskStatus.DOWNLOADING;
			_taskRunnable.resume(this);
		}
	}

	public void cancel() {
		synchronized (_lock) {
			// Repeated cancel calls are ignored, so the runnable is asked to cancel only once per
			// task.
			if (_status == DpsDownloadTaskStatus.CANCELLED)
				return;
			
			_status = DpsDownloadTaskStatus.CANCELLED;
			_taskRunnable.cancel(this);
		}
	}
	
	/**
	 * Not taken under the lock, so it can run while another thread is changing the status.
	 */
	public void release() {
		_taskRunnable.detachTask(this);
	}
	
	void onTaskRunnableStarted() {
		if (_status == DpsDownloadTaskStatus.DOWNLOADING)
			_response.onTaskStarted(this);
	}

	/**
	 * While paused, progress reports from the shared runnable are dropped for this task but may
	 * still reach other tasks.
	 */
	void onTaskRunnableProgress(long downloaded, long total) {
		if (_status == DpsDownloadTaskStatus.DOWNLOADING)
			_response.onTaskProgress(this, downloaded, total);
	}

	/**
	 * Overwrites the status whatever it was before, including CANCELLED. It always notifies the
	 * listener, outside the lock.
	 */
	void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable exception) {
		_status = status;
		_response.onTaskDone(this, _status, exception);
	}
}
