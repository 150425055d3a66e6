/*
 * Collects the resources listed in the shared resource's parsed manifest.json whose file is not
 * yet in its root. It downloads those through FileListDownloadOperation, then marks the shared
 * resource ALL_ASSETS and persists it. getManifestJson must already be set when doWork runs;
 * SharedResourceDownloadOperationList runs the parse step before this one. Progress is sized from
 * the lengths of the pending files only.
 */
package pl.evdedex.metro.operation.article;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.downloadmanager.DpsDownloadManager;
import pl.evdedex.metro.downloadmanager.DpsDownloadTask;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.model.vo.Resource;
import pl.evdedex.metro.operation.FileListDownloadOperation;
import pl.evdedex.metro.operation.FileListDownloadProgress;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Downloads the files a shared resource's manifest.json lists (hrefs relative to the shared
 * resource's href) that are not there yet, then marks the shared resource downloaded.
 */
public class SharedResourceDownloadOperation extends FileListDownloadOperation {
    private final SharedResource _sharedResource;
    /**
     * Filled in doWork, then read by startDownloads and getOperationProgress; those two rely on
     * doWork having run first.
     */
    private final List<Resource> _resources = new ArrayList<>();

    public SharedResourceDownloadOperation(SharedResource sharedResource, DownloadTaskProgressListener progressListener,
                                           DpsDownloadManager downloadManager, BackgroundExecutor backgroundExecutor,
                                           ThreadUtils threadUtils, SettingsService settingsService) throws IOException {
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), progressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);
        _sharedResource = sharedResource;
    }

    @Override
    protected void doWork() throws Throwable {
        checkForInterruption();
        // Already complete, so nothing is downloaded and the state is not written again.
        if (_sharedResource.isDownloaded(SharedResource.DownloadPart.ALL_ASSETS)) {
            return;
        }
        for (Resource resource : _sharedResource.getManifestJson().resources) {
            // Only existence is checked, with no checksum. A file left by an earlier run is kept
            // as it is.
            if (!new File(_root, resource.href).exists()) {
                _resources.add(resource);
            }
        }
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Downloading %d files of shared resource %s", _resources.size(), _sharedResource.getId());
        // With nothing missing, the download machinery is skipped, but the shared resource is
        // still marked complete below.
        if (!_resources.isEmpty()) {
            super.doWork();
        }
        // Reached only when super.doWork returns normally, so a failed download leaves the earlier
        // state in place.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.ALL_ASSETS);
        _sharedResource.persist();
    }

    @Override
    protected void startDownloads() throws Exception {
        String baseUrl = _settingsService.createDeliveryUrl(_sharedResource.getId());
        for (Resource resource : _resources) {
            // Each href is relative to the shared resource's delivery URL, and its md5 is handed
            // to the download.
            prepareAndStartDownload(baseUrl, resource.href, resource.md5, true);
        }
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        long total = 0;
        for (Resource resource : _resources) {
            // For example, missing files of 1000 and 2500 bytes give a total of 3500. Files
            // already present are not counted.
            total += resource.length;
        }
        return new FileListDownloadProgress(total);
    }

    @Override
    protected void prepareDownloads() throws Exception {
    }

    @Override
    protected boolean shouldDownload(String source) {
        // Every queued file is accepted, because filtering already happened in doWork.
        return true;
    }

    @Override
    protected Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    protected void onOperationFailure() {
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed download of shared resource %s", _sharedResource.getId());
    }

    @Override
    public String getThreadDescription() {
        return _sharedResource.getId();
    }
}
