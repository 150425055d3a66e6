/*
 * Purges a collection's folders and records its download state while doing so. Unlike the article
 * purge, there is no tile step and no parsed flag. The collection is marked PURGE_IN_PROGRESS and
 * persisted, then its temp folder and main folder are deleted, and the values recursiveDelete
 * returns are summed into the count. On success the state is NOTHING, and on an Exception two
 * parts are set at once, NOTHING and DOWNLOAD_INITIATED. The finally block persists whichever
 * outcome applies.
 */
package pl.evdedex.metro.operation.purge;

import java.io.File;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.utils.FileUtils;

public class CollectionPurgeOperation extends AbstractPurgeOperation {

    @Inject
    FileUtils _fileUtils;
    
    private long _bytesPurged = 0;
    private final Collection _collection;
    
    public CollectionPurgeOperation(Collection collection) {
        super(true);
        _collection = collection;
    }

    @Override
    Purgeable getPurgeable() {
        return _collection;
    }
    
    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());
        // Checked before the state is touched, so a cancel here leaves nothing to undo.
        checkForInterruption();
        
        _collection.setDownloaded(_key, Collection.DownloadPart.PURGE_IN_PROGRESS);
        _collection.persist();
        
        try {
            File tempRoot = _collection.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // An assignment, not an addition: a temp folder returning 250 and a main folder
                // returning 750 leave 1000, not adding to any earlier run.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            // This check sits inside the try, so an Exception thrown after the temp folder is gone
            // still reaches the catch and resets the state.
            checkForInterruption();
            File destRoot = _collection.getRoot();
            if (destRoot != null && destRoot.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            _collection.setDownloaded(_key, Collection.DownloadPart.NOTHING);
        }
        catch (Exception e) {
            // This is the only purge that passes two download parts here; a Throwable that is not
            // an Exception bypasses the catch and persists PURGE_IN_PROGRESS.
            _collection.setDownloaded(_key, Collection.DownloadPart.NOTHING, Collection.DownloadPart.DOWNLOAD_INITIATED);
            throw e;
        }
        finally {
            _collection.persist();
        }
        
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
    }
    
    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _collection.getId();
    }
    
}
