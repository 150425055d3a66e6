/*
 * Pins every article of a collection by requesting one download operation per article and then
 * blocking until all of them have finished. doWork walks a copy of each chunk's elements and
 * records each returned operation with its article. It then sizes a CountDownLatch to those
 * operations and subscribes one shared handler to each operation's removed signal. The handler
 * counts the latch down and advances progress as operations finish. It sets this operation to
 * FAILED on any failure, and some failure codes also abort the whole pin. After the wait, a
 * failure that did not abort starts the collection's pinned-with-error operation and waits for it.
 */
package pl.evdedex.metro.operation.pinning;

import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static pl.evdedex.metro.ViewerExceptionCode.BAD_RESPONSE;
import static pl.evdedex.metro.ViewerExceptionCode.NETWORK_UNAVAILABLE;
import static pl.evdedex.metro.ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD;
import static pl.evdedex.metro.debug.log.DpsLogCategory.PINNING;
import static pl.evdedex.metro.operation.OperationState.FAILED;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.collectionview.controller.CollectionScrollPositionManager;
import pl.evdedex.metro.collectionview.controller.CollectionScrollPositionManager.ScrollPositionManagerMode;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.PagedChunk;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.OperationState;
import pl.evdedex.metro.operation.article.CollectionDownloadManager;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.operation.purge.PurgeManager;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.ExceptionUtils;

public class PinCollectionArticlesOperation extends Operation<OperationProgress> {

	//--------------------------------------------------------------------------------------------
	// Injected dependencies
	//--------------------------------------------------------------------------------------------

	@Inject ExceptionUtils _exceptionUtils;
	@Inject PurgeManager _purgeManager;

	//--------------------------------------------------------------------------------------------
	// Private fields
	//--------------------------------------------------------------------------------------------

	private final Collection _collection;
	private final String _collectionId;
	private final CollectionDownloadManager _downloadManager;
	/**
	 * Handlers on other threads remove entries while doWork iterates the keys. A ConcurrentHashMap
	 * iterator does not throw ConcurrentModificationException in that case. If the same operation
	 * is returned twice, only one entry is kept.
	 */
	private final Map<Operation, Article> _pendingDownloadOperations = new ConcurrentHashMap<>();
	/**
	 * Created only after every download has been requested, so its count equals the number of
	 * distinct operations. It is volatile because the handler counts it down from other threads.
	 */
	private volatile CountDownLatch _latch = null;
	private PinOperationProgress _pinProgress = null;
	/**
	 * Set by the handler for failures that make further downloads pointless. The check after the
	 * wait reads it to skip the pinned-with-error step.
	 */
	private volatile boolean _aborted = false;

	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------

	public PinCollectionArticlesOperation(CollectionElement collectionElement, Collection collection, SignalFactory signalFactory) {
		super(false);

		_isCancelable = true;
		_isPausable = true;

		_collection = collection;
		_collectionId = _collection.getId();

		CollectionScrollPositionManager scrollPositionManager =
				new CollectionScrollPositionManager(collectionElement, collection, ScrollPositionManagerMode.PINNING, signalFactory);
		_downloadManager = new CollectionDownloadManager(collectionElement, false, scrollPositionManager, signalFactory);
	}

	@Override
	protected void doWork() throws Throwable {
		List<PagedChunk> chunks = _collection.getChunks().getChunks();
		// The chunks act as a download blocker from before the first request until every handler
		// has been subscribed. At that point the same chunks are removed again.
		_downloadManager.addDownloadBlocker(chunks, false);

		for (PagedChunk chunk : chunks) {
			List<CollectionElement> collectionElements = chunk.getElementsClone();
			for (CollectionElement collectionElement : collectionElements) {
				checkForInterruption();
				ContentElement contentElement = collectionElement.getContentElement();
				if (contentElement instanceof Article) {
					Article article = (Article) contentElement;
					_purgeManager.registerPurgeBlocker(article, _collection, true);
					Operation operation = _downloadManager.requestArticleDownload(_collection, collectionElement, article, true);
					_pendingDownloadOperations.put(operation, article);
				}
			}

		}
		checkForInterruption();

		// The latch and the progress maximum share one count. With no articles the count is zero,
		// so the await below returns at once.
		_latch = new CountDownLatch(_pendingDownloadOperations.size());
		_pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());
		updateProgress(_pinProgress);

		for (Operation operation : _pendingDownloadOperations.keySet()) {
			operation.getRemovedSignal().add(_downloadOperationRemovedHandler);
			// The handler is also run directly after subscribing, so an operation that had already
			// finished before subscription still counts down the latch.
			_downloadOperationRemovedHandler.onDispatch(operation);
		}

		_downloadManager.removeDownloadBlocker(chunks);
		_latch.await();

		// FAILED here can only have come from the handler. The error-pin operation runs
		// synchronously through start and waitForCompletion before doWork returns.
		if (getState() == FAILED && !_aborted) {
			Operation operation = _collection.getOrCreateSetPinnedWithErrorOperation();
			operation.start();
			operation.waitForCompletion();
		}
	}

	@Override
	public boolean cancel() {
		boolean cancelled;
		if (super.cancel()) {
			// The download manager is purged and destroyed only when the superclass accepts the
			// cancel.
			_downloadManager.purgeAndDestroy();
			cancelled = true;
		} else {
			cancelled = false;
		}
		return cancelled;
	}

	@Override
	public boolean pause() {
		boolean paused = false;
		if (super.pause()) {
			// Pausing registers this operation itself as a download blocker, and resume removes
			// that same blocker. Each step happens only if the superclass accepted the state
			// change.
			_downloadManager.addDownloadBlocker(this, false);
			paused = true;
		}
		return paused;
	}

	@Override
	public boolean resume() {
		boolean resumed;
		if (super.resume()) {
			_downloadManager.removeDownloadBlocker(this);
			resumed = true;
		} else {
			resumed = false;
		}
		return resumed;
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

	//--------------------------------------------------------------------------------------------
	// Private methods
	//--------------------------------------------------------------------------------------------

	private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> operation) {
			OperationState state = operation.getState();
			switch (state) {
				case FAILED:
					Throwable throwable = operation.getThrowable();

					if (throwable instanceof IOException) {
						throwable = _exceptionUtils.convertIOException((IOException) throwable);
					}

					if (throwable instanceof DistributionException) {
						DistributionException de = (DistributionException) throwable;

						ViewerExceptionCode errorCode = de.getErrorCode();
						int responseCode = de.getResponseCode();

						// The operation aborts on three codes: network unavailable, not enough
						// space, or a bad response with an HTTP status of 500 or above. For
						// example, a BAD_RESPONSE with status 404 fails the pin without aborting
						// it, while the same code with status 503 aborts it.
						if (
								(errorCode == NETWORK_UNAVAILABLE)
								|| (errorCode == NOT_ENOUGH_SPACE_TO_DOWNLOAD)
								|| ((errorCode == BAD_RESPONSE) && (responseCode >= HTTP_INTERNAL_ERROR))
								) {
							_aborted = true;
						}
					}

					// Every failure marks this operation FAILED, whether it aborts or not. Only an
					// abort purges and destroys the download manager's work.
					setState(FAILED, throwable);
					if (_aborted) {
						_downloadManager.purgeAndDestroy();
					}
					// falls through to log the state change
				case COMPLETED:
				case CANCELLED:
				case ACTIVE:
				case PAUSED:
					Article article = _pendingDownloadOperations.get(operation);
					DpsLog.v(PINNING, "Status of pin Operation changed to %s for Article %s", state, article.getId());
					break;
				default:
					break;
			}
			if (operation.isDone()) {
				_pendingDownloadOperations.remove(operation);
				_latch.countDown();
				if (operation.getState() == OperationState.COMPLETED) {
					// Progress equals the maximum minus the remaining latch count, so failed
					// operations are counted as well. For example, with 5 articles, one failure
					// followed by one completion leaves a count of 3 and reports progress 2.
					_pinProgress.setCurrentProgress(_pinProgress.getMaxProgress() - _latch.getCount());
					updateProgress(_pinProgress);
				}
			}
		}
	};

}
