/*
 * Deletes an article's downloaded files and keeps its stored download state in step. doWork marks
 * the article as purge in progress and not parsed, and persists that. It then removes the tiles,
 * the temp folder and the main folder, summing the values recursiveDelete returns. On success the
 * state becomes NOTHING, and on an Exception it falls back to DOWNLOAD_INITIATED; either way the
 * finally block persists it.
 */
package pl.evdedex.metro.operation.purge;

import java.io.File;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.utils.FileUtils;

public class ArticlePurgeOperation extends AbstractPurgeOperation {

    @Inject
    FileUtils _fileUtils;
    
    private long _bytesPurged = 0;
    private final Article _article;
    
    public ArticlePurgeOperation(Article article) {
        super(true);
        _article = article;
    }

    @Override
    Purgeable getPurgeable() {
        return _article;
    }
    
    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of article %s", _article.getId());
        // An interruption here happens before any state changes, so the article is left as it was.
        checkForInterruption();
        
        _article.setDownloaded(_key, this, Article.DownloadPart.PURGE_IN_PROGRESS);
        _article.setParsed(_key, this, false);
        // Persisting the in-progress mark before any file is removed means a purge stopped midway
        // leaves a stored state that says so.
        _article.persist();
        
        try {
            _article.purgeTiles(_key, this);

            File tempRoot = _article.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // Assigns rather than adds, so the count restarts on each run; for example, a temp
                // folder returning 300 and a main folder returning 700 give 1000.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            checkForInterruption();
            File destRoot = _article.getRoot();
            if (destRoot != null && destRoot.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            _article.setDownloaded(_key, this, Article.DownloadPart.NOTHING);
        }
        catch (Exception e) {
            _article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
            // Throwables that are not Exceptions skip this reset, and the finally block then
            // stores PURGE_IN_PROGRESS.
            throw e;
        }
        finally {
            _article.persist();
        }
        
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of article %s", _article.getId());
    }
    
    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of article %s", _article.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
    
}
