/*
 * Pins a collection's browse page by placing each thumbnail it shows, plus the background image
 * when the layout uses one, in the collection's root directory. doWork first marks the collection
 * as download-initiated. For each image it builds a Glide cache key and a safe file name, then
 * copies the file from Glide's disk cache when present. Only the cache misses become
 * DownloadRequest entries. The list is fully built before super.doWork runs, and startDownloads
 * reads it to start one download per request. On success the collection is marked as having its
 * browse page downloaded and is persisted.
 */
package pl.evdedex.metro.operation.pinning;

import static pl.evdedex.metro.debug.log.DpsLogCategory.BROWSE_PAGE_DOWNLOAD;
import static pl.evdedex.metro.debug.log.DpsLogCategory.PINNING;

import android.util.SparseArray;

import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.downloadmanager.DpsDownloadManager;
import pl.evdedex.metro.downloadmanager.DpsDownloadTask;
import pl.evdedex.metro.glide.DpsDiskLruCacheWrapper;
import pl.evdedex.metro.glide.DpsGlideUrl;
import pl.evdedex.metro.glide.DpsOriginalKey;
import pl.evdedex.metro.glide.DpsSafeKeyGenerator;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.CardMatrix;
import pl.evdedex.metro.model.CardTemplate;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.DistilledCardTemplate;
import pl.evdedex.metro.model.Layout;
import pl.evdedex.metro.model.PagedChunk;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.LayoutCardTemplate;
import pl.evdedex.metro.operation.FileListDownloadOperation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.purge.PurgeManager;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

public class PinCollectionBrowsePageOperation extends FileListDownloadOperation {

	//--------------------------------------------------------------------------------------------
	// Injected dependencies
	//--------------------------------------------------------------------------------------------

	@Inject DpsSafeKeyGenerator _safeKeyGenerator;
	@Inject PurgeManager _purgeManager;

	//--------------------------------------------------------------------------------------------
	// Private nested classes
	//--------------------------------------------------------------------------------------------

	private class DownloadRequest {
		public String url;
		public File tempRoot;
		public File destRoot;
		public String fileName;
	};

	//--------------------------------------------------------------------------------------------
	// Private constants
	//--------------------------------------------------------------------------------------------

	private static final Object DIRECTORY_LOCK_FINAL = new Object();

	//--------------------------------------------------------------------------------------------
	// Private fields
	//--------------------------------------------------------------------------------------------

	private final Collection _collection;
	private final String _collectionId;
	/**
	 * Filled only in doWork and read only by startDownloads.
	 */
	private final ArrayList<DownloadRequest> _downloadRequests = new ArrayList<>();
	private final DeviceUtils _deviceUtils;

	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------

	public PinCollectionBrowsePageOperation(Collection collection, DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager, BackgroundExecutor executor,
			ThreadUtils threadUtils, SettingsService settingsService, DeviceUtils deviceUtils) throws IOException {
		super(true, collection.getTempRoot(), collection.getRoot(), progressListener, downloadManager, threadUtils, executor, settingsService);
		_collection = collection;
		_collectionId = collection.getId();
		_deviceUtils = deviceUtils;
	}

	@Override
	protected Purgeable getPurgeable() {
		return _collection;
	}

	@Override
	protected void startDownloads() throws Exception {
		DpsLog.d(BROWSE_PAGE_DOWNLOAD, "Initializing download for browse page: %s", _collectionId);
		for (DownloadRequest request : _downloadRequests) {
			DpsLog.v(PINNING, "PinCollectionBrowsePageOperation: initiate download %s", request.url);
			prepareAndStartDownload(request.url, request.tempRoot, request.destRoot, request.fileName, null, null, true);
		}
	}

	@Override
	protected boolean shouldDownload(String source) {
		// Returns true for every source. Images already available were filtered out earlier,
		// because cache hits are never queued.
		return true;
	}

	@Override
	protected void prepareDownloads() throws Exception {
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s", _collectionId);
		// The collection is registered as its own purge blocker. The download-initiated state is
		// persisted before any image work, so it is stored even if a later step throws.
		_purgeManager.registerPurgeBlocker(_collection, _collection, true);
		_collection.setDownloaded(_key, Collection.DownloadPart.DOWNLOAD_INITIATED);
		_collection.persist();

		Layout layout = _collection.getLayout();
		// The background is considered only when the layout wants one and a background href
		// exists. The URL itself is built from the default href of the dynamic thumbnail.
		if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
			String backgroundImageUrl = _settingsService.createDeliveryUrl(_collection.getId(), _collection.getDynamicThumbnailHref().getDefaultHref());
			DpsGlideUrl dpsGlideUrl = new DpsGlideUrl(_collection, backgroundImageUrl, null);
			// The key pairs the Glide URL's cache key with the empty signature. Its safe key
			// serves both as the disk-cache lookup and as the local file name.
			DpsOriginalKey cacheKey = new DpsOriginalKey(dpsGlideUrl.getCacheKey(), EmptySignature.obtain());
			String fileName = _safeKeyGenerator.getSafeKey(cacheKey);
			if (!getImageFromGlide(cacheKey, fileName)) {
				DownloadRequest downloadRequest = new DownloadRequest();
				downloadRequest.url = backgroundImageUrl;
				downloadRequest.tempRoot = _collection.getTempRoot();
				downloadRequest.destRoot = _collection.getRoot();
				downloadRequest.fileName = fileName;
				_downloadRequests.add(downloadRequest);
			}
		}

		// Maps each card template index in the layout to its distilled template for the current
		// orientation, or to null. SparseArray.get also returns null for an index the layout
		// lacks, so such elements fall back to the default href.
		SparseArray<DistilledCardTemplate> distilledTemplates = new SparseArray<>();
		CardMatrix cardMatrix = _collection.getMatrix();
		for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
			CardTemplate template = layoutTemplate.getCardTemplate();
			if (template.hasDistilled(cardMatrix, _deviceUtils.getCurrentOrientation())) {
				distilledTemplates.put(template.getIndex(), template.getDistilled(cardMatrix, _deviceUtils.getCurrentOrientation()));
			} else {
				distilledTemplates.put(template.getIndex(), null);
			}
		}

		List<PagedChunk> chunks = _collection.getChunks().getChunks();
		for (PagedChunk chunk : chunks) {
			List<CollectionElement> collectionElements = chunk.getElementsClone();
			for (CollectionElement collectionElement : collectionElements) {
				checkForInterruption();
				ContentElement contentElement = collectionElement.getContentElement();
				// Only articles flagged hidden from the browse page are skipped. Every other
				// content element, including non-article ones, gets a thumbnail.
				if ((contentElement instanceof Article) && ((Article) contentElement).hideFromBrowsePage()) {
					continue;
				}
				String url;
				DistilledCardTemplate cardTemplate = distilledTemplates.get(collectionElement.getCardTemplate().getIndex());
				// For example, a distilled template whose image is 300 by 200 requests
				// getHrefForSize(300, 200). An element without a distilled template uses the
				// default href.
				if (cardTemplate != null) {
					url = _settingsService.createDeliveryUrl(contentElement.getId(), contentElement.getDynamicThumbnailHref().getHrefForSize(cardTemplate.image.width, cardTemplate.image.height));
				} else {
					url = _settingsService.createDeliveryUrl(contentElement.getId(), contentElement.getDynamicThumbnailHref().getDefaultHref());
				}
				DpsGlideUrl dpsGlideUrl = new DpsGlideUrl(contentElement, url, null);
				DpsOriginalKey cacheKey = new DpsOriginalKey(dpsGlideUrl.getCacheKey(), EmptySignature.obtain());
				String fileName = _safeKeyGenerator.getSafeKey(cacheKey);
				if (!getImageFromGlide(cacheKey, fileName)) {
					DownloadRequest downloadRequest = new DownloadRequest();
					downloadRequest.url = url;
					downloadRequest.tempRoot = _collection.getTempRoot();
					downloadRequest.destRoot = _collection.getRoot();
					downloadRequest.fileName = fileName;
					_downloadRequests.add(downloadRequest);
				}
			}
		}

		// The superclass takes over only after every image has either been copied from the cache
		// or queued.
		super.doWork();
	}

	@Override
	public boolean cancel() {
		DpsLog.d(BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s", _collectionId);
		return super.cancel();
	}

	@Override
	public boolean pause() {
		DpsLog.d(BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s", _collectionId);
		return super.pause();
	}

	@Override
	public boolean resume() {
		DpsLog.d(BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s", _collectionId);
		return super.resume();
	}

	@Override
	protected void onOperationSuccess() {
		DpsLog.d(BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s", _collectionId);
		// BROWSE_PAGE is set only on success. A failed persist is logged rather than thrown, so
		// the flag stays set in memory even when it is not stored.
		_collection.setDownloaded(_key, Collection.DownloadPart.BROWSE_PAGE);
		try {
			_collection.persist();
		} catch (SQLException e) {
			DpsLog.e(PINNING, e, "Failed to persist Collection changes");
		}
	}

	@Override
	protected void onOperationFailure() {
		DpsLog.w(BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s", _collectionId);
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
		// Returns null for any set of pending downloads.
		return null;
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

	//--------------------------------------------------------------------------------------------
	// Private methods
	//--------------------------------------------------------------------------------------------

	private boolean getImageFromGlide(DpsOriginalKey cacheKey, String fileName) {
		// Returns true only when a cached file was found and copied. A missing cache, a cache
		// miss, or any exception gives false, and the caller then queues a download instead.
		boolean status = false;
		try {
			File cachedFile = null;
			if (DpsDiskLruCacheWrapper.get() != null) {
				cachedFile = DpsDiskLruCacheWrapper.get().get(cacheKey);
			}
			if (cachedFile != null) {
				File destFile = new File(_collection.getRoot(), fileName);
				// Parent directories are created under the shared lock. The copy itself then runs
				// outside the lock.
				synchronized (DIRECTORY_LOCK_FINAL) {
					destFile.getParentFile().mkdirs();
				}
				Files.copy(cachedFile, destFile);
				status = true;
				DpsLog.v(PINNING, "PinCollectionBrowsePageOperation: retrieved from Glide %s", cacheKey);
			}
		} catch(Exception e) {
			//do nothing
		}
		return status;
	}

}
