/*
 * Orders four steps that take an article from having no manifest.json to having every shared
 * resource it lists downloaded. Each step checks either the file on disk or the article's parsed
 * manifest.json model. The last step runs while any listed shared resource lacks ALL_ASSETS and
 * hands the work to a bucket. The fixed order makes sure the file exists before it is read and the
 * model exists before its resources are checked.
 */
package pl.evdedex.metro.operation.article;

import java.io.File;

import javax.inject.Inject;

import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.model.joins.ArticleSharedResource;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.FileListDownloadOperation;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationList;
import pl.evdedex.metro.operation.OperationProgress;

/**
 * Gets the shared resources an article's manifest.json lists: the manifest.json, the joins known
 * from earlier runs, the joins still missing, then the shared resources' files. A legacy article
 * (no content href) or a sideloaded one has no manifest.json to download.
 */
public class ArticleSharedResourcesDownloadOperationList extends OperationList {
    @Inject OperationFactory _operationFactory;

    private final Article _article;
    private final CollectionElement _collectionElement;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public ArticleSharedResourcesDownloadOperationList(Article article, CollectionElement collectionElement,
                                                       FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _article = article;
        _collectionElement = collectionElement;
        _progressListener = progressListener;
    }

    /**
     * Checks the file under the article root, whether or not it has been parsed.
     */
    private boolean hasManifestFile() {
        return new File(_article.getRoot(), "manifest.json").exists();
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem manifestDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Needs a content href to download from. Skipped for sideloaded articles and when
                // the file already exists.
                return _article.getContentHref() != null && !_article.isSideloaded() && !hasManifestFile();
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = _operationFactory.createManifestJsonDownloadOperation(_article, _collectionElement.getCollection());
                op.start();
                return op;
            }
        };

        OperationListItem setSharedResources = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Runs only when the file exists but the article's manifest.json model is still
                // null.
                return _article.getManifestJson() == null && hasManifestFile();
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = _operationFactory.createSetArticleSharedResourcesOperation(_article);
                op.start();
                return op;
            }
        };

        OperationListItem manifestParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Runs whenever the file exists, even if the model is already loaded, so this
                // parse happens on every pass through the list.
                return hasManifestFile();
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = _operationFactory.createManifestJsonParseOperation(_article);
                op.start();
                return op;
            }
        };

        OperationListItem sharedResourcesDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // With no model there is nothing to check, and the step is skipped. Otherwise one
                // shared resource lacking ALL_ASSETS is enough to run it; for example, three joins
                // with one resource not fully downloaded give true.
                if (_article.getManifestJson() != null) {
                    for (ArticleSharedResource articleSharedResource : _article.getManifestJson().articleSharedResources.values()) {
                        if (!articleSharedResource.getSharedResource().isDownloaded(SharedResource.DownloadPart.ALL_ASSETS)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // The bucket downloads for the element's collection and reports to the same
                // progress listener as the other steps.
                Operation<OperationProgress> op = _operationFactory.createSharedResourcesDownloadOperationBucket(_collectionElement.getCollection(), _article, _progressListener);
                op.start();
                return op;
            }
        };

        return new OperationListItem[]{manifestDownload, setSharedResources, manifestParse, sharedResourcesDownload};
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
