/*
 * Runs an article's own download-and-parse list and its shared-resources list side by side as one
 * bucket. It acts as the progress listener for both, so per-file byte progress from either goes to
 * the verbose log under the article id. Both operations are started before the list holding them
 * is returned.
 */
package pl.evdedex.metro.operation.article;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.downloadmanager.DpsDownloadTask;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.FileListDownloadOperation;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationBucket;
import pl.evdedex.metro.operation.OperationFactory;

/**
 * Downloads and parses an article's own files and downloads its shared resources at the same time.
 */
public class ArticleDownloadAndParseOperationBucket extends OperationBucket implements FileListDownloadOperation.DownloadTaskProgressListener {
    @Inject OperationFactory _operationFactory;

    private final CollectionElement _collectionElement;
    private final Article _article;

    public ArticleDownloadAndParseOperationBucket(CollectionElement collectionElement, Article article) {
        _collectionElement = collectionElement;
        _article = article;
    }

    @Override
    protected List<? extends Operation<?>> submitOperations() throws Exception {
        // Both operations get this bucket as their progress listener.
        Operation<?> article = _operationFactory.createArticleDownloadAndParseOperationList(_article, _collectionElement, this);
        Operation<?> sharedResources = _operationFactory.createArticleSharedResourcesDownloadOperationList(_article, _collectionElement, this);
        // They are started back to back without waiting, so the two lists run at the same time and
        // neither waits for the other here.
        article.start();
        sharedResources.start();
        return Arrays.asList(article, sharedResources);
    }

    @Override
    public void onDownloadTaskProgress(FileListDownloadOperation operation, DpsDownloadTask task, long bytesDownloaded) {
        // Each callback is logged with its byte count and the target file's name. No totals are
        // kept.
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Article %s: %d bytes of %s", _article.getId(), bytesDownloaded, task.getDownloadToFile().getName());
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
