package pl.evdedex.metro.operation;

import pl.evdedex.metro.operation.pinning.PinOperationProgress;

/**
 * Bytes downloaded against the total bytes of a file list.
 */
public class FileListDownloadProgress extends PinOperationProgress {
    public FileListDownloadProgress(long maxProgress) {
        super(maxProgress);
    }
}
