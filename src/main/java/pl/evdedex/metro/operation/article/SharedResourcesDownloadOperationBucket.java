/*
 * Starts one download operation list for each shared resource of an article that is not yet fully
 * downloaded, and hands those running operations back to the bucket. The article's parsed manifest
 * supplies the article-to-shared-resource joins. Each join is checked against the ALL_ASSETS
 * download part, and every started operation shares the same collection and progress listener.
 */
package pl.evdedex.metro.operation.article;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.model.joins.ArticleSharedResource;
import pl.evdedex.metro.operation.FileListDownloadOperation;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationBucket;
import pl.evdedex.metro.operation.OperationFactory;

/**
 * Downloads the shared resources of an article's manifest.json that are not downloaded yet, all
 * at the same time.
 */
public class SharedResourcesDownloadOperationBucket extends OperationBucket {
    /**
     * Set by injection after construction, so it must be in place before submitOperations runs.
     */
    @Inject OperationFactory _operationFactory;

    private final Collection _collection;
    private final Article _article;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourcesDownloadOperationBucket(Collection collection, Article article,
                                                  FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _collection = collection;
        _article = article;
        _progressListener = progressListener;
    }

    @Override
    protected List<? extends Operation<?>> submitOperations() throws Exception {
        List<Operation<?>> operations = new ArrayList<>();
        // Needs the article's manifest to be parsed already, since the joins are read from it.
        for (ArticleSharedResource articleSharedResource : _article.getManifestJson().articleSharedResources.values()) {
            if (!articleSharedResource.getSharedResource().isDownloaded(SharedResource.DownloadPart.ALL_ASSETS)) {
                Operation<?> op = _operationFactory.createSharedResourceDownloadOperationList(_collection, articleSharedResource, _progressListener);
                // Each operation starts as soon as it is created, so downloads run side by side
                // while the loop goes on; when every shared resource is downloaded, the returned
                // list is empty.
                op.start();
                operations.add(op);
            }
        }
        return operations;
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
