/*
 * Downloads a shared resource's manifest.json from the delivery URL of its id into its root,
 * staging it in the temp root first. doWork returns early if the shared resource is complete or
 * the file is already on disk. Otherwise it raises the state from NOTHING to DOWNLOAD_INITIATED,
 * builds the entitlement headers from the given article and collection, and hands off to the
 * superclass, which calls startDownloads. No progress listener or progress object is used.
 */
package pl.evdedex.metro.operation.article;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.NameValuePair;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.downloadmanager.DpsDownloadManager;
import pl.evdedex.metro.downloadmanager.DpsDownloadTask;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.operation.FileListDownloadOperation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Downloads a shared resource's manifest.json (from the shared resource's own href) into its root,
 * unless it is there. For a protected article the request carries the entitlement headers.
 */
public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation {
    @Inject EntitlementService _entitlementService;

    private final Collection _collection;
    private final Article _article;
    private final SharedResource _sharedResource;
    /**
     * Null until doWork sets it, and read afterwards in startDownloads.
     */
    private List<NameValuePair> _headers = null;

    public SharedResourceJsonDownloadOperation(Collection collection, Article article, SharedResource sharedResource,
                                               DpsDownloadManager downloadManager, ThreadUtils threadUtils,
                                               BackgroundExecutor backgroundExecutor, SettingsService settingsService) throws IOException {
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), null, downloadManager, threadUtils, backgroundExecutor, settingsService);
        _collection = collection;
        _article = article;
        _sharedResource = sharedResource;
    }

    @Override
    protected void doWork() throws Throwable {
        checkForInterruption();
        // The file being present is enough to skip the download; its content is not checked here.
        if (_sharedResource.isDownloaded(SharedResource.DownloadPart.ALL_ASSETS) || new File(_root, "manifest.json").exists()) {
            return;
        }
        // Only NOTHING is raised and persisted at once, so a later state is never lowered.
        if (_sharedResource.isDownloaded(SharedResource.DownloadPart.NOTHING)) {
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
            _sharedResource.persist();
        }
        // Protection is judged from the article's access state and the product ids of the article
        // and collection, not from the shared resource.
        _headers = ManifestXmlDownloadOperation.createEntitlementHeaders(_entitlementService, _article, _collection);
        super.doWork();
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning shared resource json download for %s", _sharedResource.getId());
        // A single download saved as manifest.json in the shared resource's root.
        prepareAndStartDownload(_settingsService.createDeliveryUrl(_sharedResource.getId()), _tempRoot, _root, "manifest.json", null, _headers, true);
    }

    @Override
    protected void prepareDownloads() throws Exception {
    }

    @Override
    protected boolean shouldDownload(String source) {
        return true;
    }

    @Override
    protected Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Null, so this download reports no progress of its own.
        return null;
    }

    @Override
    protected void onOperationFailure() {
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed shared resource json download for %s", _sharedResource.getId());
    }

    @Override
    public String getThreadDescription() {
        return _sharedResource.getId();
    }
}
