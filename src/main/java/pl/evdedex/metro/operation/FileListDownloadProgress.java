package pl.evdedex.metro.operation;

/**
 * Bytes downloaded against the total bytes of a file list.
 */
public class FileListDownloadProgress implements OperationProgress {
    private final long _maxProgress;
    private volatile long _currentProgress;

    public FileListDownloadProgress(long maxProgress) {
        _maxProgress = maxProgress;
    }

    @Override
    public long getMaxProgress() {
        return _maxProgress;
    }

    @Override
    public long getCurrentProgress() {
        return _currentProgress;
    }

    @Override
    public double getProgressPercent() {
        return _maxProgress > 0 ? Math.min(1.0, (double) _currentProgress / _maxProgress) : 0;
    }

    public void setCurrentProgress(long currentProgress) {
        _currentProgress = currentProgress;
    }
}
