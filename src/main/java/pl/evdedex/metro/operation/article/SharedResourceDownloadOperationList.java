/*
 * Downloads one shared resource in three ordered steps: its manifest.json, the parse of that file,
 * and the files it lists. Each step's needsToPerformOperation reads the shared resource's current
 * state, so finished steps are skipped. Once ALL_ASSETS is set, no step runs; once the manifest
 * json is in memory, only the asset download runs. Every submitOperation creates its operation
 * through the factory, starts it and returns the running operation.
 */
package pl.evdedex.metro.operation.article;

import javax.inject.Inject;

import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.model.joins.ArticleSharedResource;
import pl.evdedex.metro.operation.FileListDownloadOperation;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationList;
import pl.evdedex.metro.operation.OperationProgress;

/**
 * Downloads one shared resource: its manifest.json, then the files it lists. The steps are owned
 * by the shared resource, so articles sharing it download it once.
 */
public class SharedResourceDownloadOperationList extends OperationList {
    @Inject OperationFactory _operationFactory;

    private final Collection _collection;
    private final ArticleSharedResource _articleSharedResource;
    /**
     * Passed only to the asset download step; the two manifest steps report no file progress.
     */
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourceDownloadOperationList(Collection collection, ArticleSharedResource articleSharedResource,
                                               FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _collection = collection;
        _articleSharedResource = articleSharedResource;
        _progressListener = progressListener;
    }

    private boolean needsDownload() {
        // Read fresh on each call, so it sees state changes made by earlier steps.
        return !_articleSharedResource.getSharedResource().isDownloaded(SharedResource.DownloadPart.ALL_ASSETS);
    }

    @Override
    protected OperationListItem[] getItems() {
        final SharedResource sharedResource = _articleSharedResource.getSharedResource();
        OperationListItem jsonDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // This is the same condition as the parse step. The download operation itself also
                // returns early when manifest.json is already on disk, so an unparsed file there
                // only gets parsed.
                return needsDownload() && sharedResource.getManifestJson() == null;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // The join's article is passed so the request can carry that article's entitlement
                // headers.
                Operation<OperationProgress> op = _operationFactory.createSharedResourceJsonDownloadOperation(_collection, _articleSharedResource.getArticle(), sharedResource);
                op.start();
                return op;
            }
        };

        OperationListItem jsonParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return needsDownload() && sharedResource.getManifestJson() == null;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = _operationFactory.createSharedResourceJsonParseOperation(sharedResource);
                op.start();
                return op;
            }
        };

        OperationListItem download = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return needsDownload();
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = _operationFactory.createSharedResourceDownloadOperation(sharedResource, _progressListener);
                op.start();
                return op;
            }
        };

        // The order matters: the parse reads the file the first step wrote, and the asset download
        // needs the parsed manifest json.
        return new OperationListItem[]{jsonDownload, jsonParse, download};
    }

    @Override
    public String getThreadDescription() {
        return _articleSharedResource.getSharedResource().getId();
    }
}
