/*
 * Removes a shared resource's temp and main folders and keeps its persisted download state
 * consistent with what is on disk. The resource is marked PURGE_IN_PROGRESS and persisted before
 * any deletion, so a purge stopped midway is visible in stored state. After the temp folder is
 * deleted, an interruption check runs before the main folder is deleted, and the two values from
 * recursiveDelete are summed. Success records NOTHING; an Exception records DOWNLOAD_INITIATED and
 * is rethrown. The finally block persists either result.
 */
package pl.evdedex.metro.operation.purge;

import java.io.File;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.utils.FileUtils;

public class SharedResourcePurgeOperation extends AbstractPurgeOperation {

    @Inject
    FileUtils _fileUtils;
    
    private long _bytesPurged = 0;
    private final SharedResource _sharedResource;
    
    public SharedResourcePurgeOperation(SharedResource sharedResource) {
        super(true);
        _sharedResource = sharedResource;
    }

    @Override
    Purgeable getPurgeable() {
        return _sharedResource;
    }
    
    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());
        // A cancel seen before the state is changed exits with the resource untouched.
        checkForInterruption();
        
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
        _sharedResource.persist();
        
        try {
            File tempRoot = _sharedResource.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // Plain assignment restarts the count, so a temp folder returning 100 and a main
                // folder returning 400 report 500.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            // Being inside the try, an Exception thrown here after the temp folder is already gone
            // still resets the state through the catch.
            checkForInterruption();
            File destRoot = _sharedResource.getRoot();
            if (destRoot != null && destRoot.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
        }
        catch (Exception e) {
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
            // Only Exceptions are caught; another Throwable leaves PURGE_IN_PROGRESS, which the
            // finally block then persists.
            throw e;
        }
        finally {
            _sharedResource.persist();
        }
        
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
    }
    
    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());
        return super.cancel();
    }
    
    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _sharedResource.getId();
    }
    
}
