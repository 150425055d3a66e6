/*
 * Starts two operations for a collection side by side and returns both to the bucket. One is built
 * from the collection with this bucket as its progress listener; the other is built from the
 * collection element and the collection. As listener, the bucket logs the byte progress of each
 * file it is told about.
 */
package pl.evdedex.metro.operation.collection;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.downloadmanager.DpsDownloadTask;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.FileListDownloadOperation;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationBucket;
import pl.evdedex.metro.operation.OperationFactory;

/**
 * Downloads what a pinned collection needs offline at the same time: its browse page images and
 * its articles.
 */
public class CollectionElementsDownloadOperationBucket extends OperationBucket implements FileListDownloadOperation.DownloadTaskProgressListener {
    /**
     * Set by injection after construction; submitOperations needs it in place.
     */
    @Inject
    OperationFactory _operationFactory;
    private final CollectionElement _collectionElement;
    private final Collection _collection;

    public CollectionElementsDownloadOperationBucket(CollectionElement collectionElement, Collection collection) {
        _collectionElement = collectionElement;
        _collection = collection;
    }

    @Override
    protected List<? extends Operation<?>> submitOperations() throws Exception {
        Operation<?> browsePage = _operationFactory.createPinCollectionBrowsePageOperation(_collection, this);
        Operation<?> articles = _operationFactory.createPinCollectionArticlesOperation(_collectionElement, _collection);
        // Both start before the list is returned, so they run concurrently and the bucket receives
        // them already running.
        browsePage.start();
        articles.start();
        return Arrays.asList(browsePage, articles);
    }

    @Override
    public void onDownloadTaskProgress(FileListDownloadOperation operation, DpsDownloadTask task, long bytesDownloaded) {
        // Logged at verbose level once per progress callback, naming the task's target file.
        DpsLog.v(DpsLogCategory.PINNING, "Collection %s: %d bytes of %s", _collection.getId(), bytesDownloaded, task.getDownloadToFile().getName());
    }

    @Override
    public String getThreadDescription() {
        return _collection.getId();
    }
}
