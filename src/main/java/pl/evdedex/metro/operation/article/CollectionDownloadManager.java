/*
 * Keeps at most one unfinished request per collection element or tile and runs requests through a
 * TaskScheduler, at most two at a time, drawing from a priority queue. Each request's operation is
 * created and returned at once. The request's run method later starts it with a direct executor
 * and removes the request when it ends. When scroll following is on, priority goes by distance
 * from the focused element; otherwise by request order. Blockers pause the scheduler. A focus
 * listener is told which article operation sits at the focus. This object's monitor guards the
 * request map, blockers, focus fields and counter.
 */
package pl.evdedex.metro.operation.article;

import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.collectionview.controller.CollectionScrollPositionManager;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.CollectionScrollPosition;
import pl.evdedex.metro.model.Entity;
import pl.evdedex.metro.model.Tile;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.PrioritizedTaskQueue;
import pl.evdedex.metro.utils.concurrent.TaskScheduler;

/**
 * Downloads the articles and tiles of one collection, a few at a time. Each request gets its
 * operation at once; the operation starts when the request's turn comes. When the manager follows
 * the scroll position, requests nearest to the focused element go first (tiles before articles);
 * otherwise in the order requested. While any download blocker is registered, no request starts.
 */
public class CollectionDownloadManager extends AbstractEntityDownloadManager {

    /** Hears which operation downloads the focused element. */
    public interface FocusOperationChangedListener {
        /**
         * Called without the manager's lock held, with null when no article request sits at the
         * focus.
         */
        void onFocusOperationChanged(Operation<OperationProgress> operation);
    }

    /**
     * The scheduler's limit on requests running at once.
     */
    private static final int MAX_SIMULTANEOUS_DOWNLOADS = 2;

    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _backgroundExecutor;

    private final CollectionElement _parentCollectionElement;
    private final boolean _followScrollPosition;
    private final CollectionScrollPositionManager _scrollPositionManager;
    /**
     * Waiting requests, ordered by compareRequests, with an initial capacity of 16.
     */
    private final PrioritizedTaskQueue<DownloadRequest> _queue;
    private final TaskScheduler<DownloadRequest> _scheduler;
    /** Request key (the CollectionElement or the Tile) to its unfinished request. */
    private final Map<Object, DownloadRequest> _requests = new LinkedHashMap<Object, DownloadRequest>();
    /** Blockers are told apart by identity (a blocker may be a list that changes). */
    private final Set<Object> _blockers = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private FocusOperationChangedListener _focusOperationChangedListener = null;
    private Operation<OperationProgress> _focusOperation = null;
    /**
     * Stamped on each accepted request as its sequence, the tie-breaker that keeps request order.
     */
    private long _requestCount = 0;

    public CollectionDownloadManager(CollectionElement parentCollectionElement, boolean followScrollPosition,
                                     CollectionScrollPositionManager scrollPositionManager, SignalFactory signalFactory) {
        super(signalFactory);
        // Injection fills _backgroundExecutor here, and it must happen before the scheduler is
        // built from that field below.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _parentCollectionElement = parentCollectionElement;
        _followScrollPosition = followScrollPosition;
        _scrollPositionManager = scrollPositionManager;
        // The comparator casts to DownloadRequest, which is the only type this class queues.
        _queue = new PrioritizedTaskQueue<DownloadRequest>(16, new Comparator<Runnable>() {
            @Override
            public int compare(Runnable first, Runnable second) {
                return compareRequests((DownloadRequest) first, (DownloadRequest) second);
            }
        });
        _scheduler = new TaskScheduler<DownloadRequest>(_backgroundExecutor, _queue, MAX_SIMULTANEOUS_DOWNLOADS);
    }

    //---------------------------------------------------------------------
    // Requests
    //---------------------------------------------------------------------

    /**
     * @param updateFirst True to bring the article up to date before downloading it (an
     *                    OperationList); false for the download alone (an OperationBucket)
     * @return the operation downloading the article; an unfinished one for the element is reused
     */
    public Operation<OperationProgress> requestArticleDownload(Collection collection, CollectionElement collectionElement,
                                                               Article article, boolean updateFirst) {
        synchronized (this) {
            // An unfinished request for the same element returns its operation without creating a
            // new one.
            DownloadRequest request = _requests.get(collectionElement);
            if (request != null) {
                return request.operation;
            }
        }
        // Built outside the lock. If another thread registers the same element meanwhile,
        // addRequest returns that request's operation and this one is never started.
        Operation<OperationProgress> operation = updateFirst
                ? _operationFactory.createArticleUpdateAndDownloadOperationList(collection, collectionElement, article)
                : _operationFactory.createArticleDownloadAndParseOperationBucket(article, collectionElement);
        // For an article, the element is both the key and the element used to measure distance.
        return addRequest(new DownloadRequest(collectionElement, collectionElement, false, operation));
    }

    public Operation<OperationProgress> requestTileDownload(CollectionElement collectionElement, Article article, Tile tile) throws IOException {
        synchronized (this) {
            DownloadRequest request = _requests.get(tile);
            if (request != null) {
                return request.operation;
            }
        }
        Operation<OperationProgress> operation = _operationFactory.createTileDownload(article, tile, null);
        // A tile is keyed by itself but ranked by its element's position, and isTile marks it.
        return addRequest(new DownloadRequest(tile, collectionElement, true, operation));
    }

    public void cancelDownloadRequest(CollectionElement collectionElement) {
        cancelRequest(collectionElement);
    }

    public void cancelDownloadRequest(Tile tile) {
        cancelRequest(tile);
    }

    private Operation<OperationProgress> addRequest(DownloadRequest request) {
        synchronized (this) {
            // Checked again under the lock, because the lookup in the request methods and this put
            // are separate lock holds.
            DownloadRequest existing = _requests.get(request.key);
            if (existing != null) {
                return existing.operation;
            }
            // Only accepted requests get a sequence; for example, requests A, B and C get 0, 1 and
            // 2.
            request.sequence = _requestCount++;
            _requests.put(request.key, request);
        }
        // Scheduling, the pending flag and the focus update all happen outside the lock.
        setHasPendingDownloads(true);
        _scheduler.schedule(request);
        updateFocusOperation();
        return request.operation;
    }

    private void cancelRequest(Object key) {
        DownloadRequest request;
        synchronized (this) {
            request = _requests.get(key);
        }
        if (request != null) {
            // Taken out of the waiting queue first, so a request not yet started does not run. A
            // running one only gets the cancel call.
            _queue.remove(request);
            request.operation.cancel();
            // The map entry goes at once. When a running request's run ends later, onRequestDone
            // finds no matching entry and leaves the map as is.
            onRequestDone(request);
        }
    }

    private void onRequestDone(DownloadRequest request) {
        boolean hasPendingDownloads;
        synchronized (this) {
            // Removes only if the map still holds this exact request, so a finishing stale request
            // cannot drop a newer one with the same key.
            if (_requests.get(request.key) == request) {
                _requests.remove(request.key);
            }
            hasPendingDownloads = !_requests.isEmpty();
        }
        setHasPendingDownloads(hasPendingDownloads);
        updateFocusOperation();
    }

    /** Cancels every request. */
    public void purgeAndDestroy() {
        List<DownloadRequest> requests;
        synchronized (this) {
            // The map is copied and cleared under the lock; the operations are cancelled outside
            // it.
            requests = new ArrayList<DownloadRequest>(_requests.values());
            _requests.clear();
        }
        // Cancelled before the scheduler interrupts their threads, so they end CANCELLED, not FAILED.
        for (DownloadRequest request : requests) {
            request.operation.cancel();
        }
        _scheduler.cancelAll();
        setHasPendingDownloads(false);
        updateFocusOperation();
    }

    //---------------------------------------------------------------------
    // Blockers
    //---------------------------------------------------------------------

    /**
     * Holds back the start of further requests until the blocker is removed.
     * @param purgeBlockingDownloads True to also pause the downloads already running
     */
    @Override
    public void addDownloadBlocker(Object blocker, boolean purgeBlockingDownloads) {
        synchronized (this) {
            // In an identity set, adding the same blocker twice keeps one entry, so a single
            // remove releases it.
            _blockers.add(blocker);
        }
        // The scheduler is paused on every add, even if other blockers are already in place.
        _scheduler.pause();
        if (purgeBlockingDownloads) {
            // Running requests are paused only when asked. Otherwise they carry on, and only new
            // starts wait.
            for (DownloadRequest request : _scheduler.getRunningTasks()) {
                request.operation.pause();
            }
        }
    }

    @Override
    public void removeDownloadBlocker(Object blocker) {
        synchronized (this) {
            // Returns when the blocker was unknown or others remain, so only removing the last
            // blocker resumes. For example, with blockers A and B, removing A keeps things paused
            // and removing B resumes them.
            if (!_blockers.remove(blocker) || !_blockers.isEmpty()) {
                return;
            }
        }
        // resume is called on every running operation, whether or not it was paused, before new
        // starts are allowed.
        for (DownloadRequest request : _scheduler.getRunningTasks()) {
            request.operation.resume();
        }
        _scheduler.resume();
    }

    @Override
    Entity getEntity() {
        // The parent element's content element, cast to Entity.
        return (Entity) _parentCollectionElement.getContentElement();
    }

    //---------------------------------------------------------------------
    // Priority
    //---------------------------------------------------------------------

    /** Reorders the waiting requests after the scroll position changed. */
    public void updateDownloadPriority() {
        List<DownloadRequest> waiting = new ArrayList<DownloadRequest>();
        // Draining and re-adding makes the queue compare every waiting request again against the
        // current scroll position.
        _queue.drainTo(waiting);
        _queue.addAll(waiting);
        updateFocusOperation();
    }

    public void setFocusOperationChangedListener(FocusOperationChangedListener listener) {
        synchronized (this) {
            _focusOperationChangedListener = listener;
            // Clearing the last focus makes the update below report the current focus operation to
            // the new listener, unless there is none.
            _focusOperation = null;
        }
        updateFocusOperation();
    }

    /** The focus operation downloads the article the scroll position focuses on. */
    private void updateFocusOperation() {
        FocusOperationChangedListener listener;
        Operation<OperationProgress> focusOperation = null;
        synchronized (this) {
            listener = _focusOperationChangedListener;
            if (listener == null) {
                return;
            }
            // Iterates in insertion order, so among several article requests at distance 0 the
            // earliest added one wins. Tiles never count.
            for (DownloadRequest request : _requests.values()) {
                if (!request.isTile && getDistance(request) == 0) {
                    focusOperation = request.operation;
                    break;
                }
            }
            // Only a change is reported. The same operation again is not.
            if (focusOperation == _focusOperation) {
                return;
            }
            _focusOperation = focusOperation;
        }
        // The listener runs without the manager's lock held.
        listener.onFocusOperationChanged(focusOperation);
    }

    private int compareRequests(DownloadRequest first, DownloadRequest second) {
        if (_followScrollPosition) {
            // Closer requests come first. At equal distance, tiles come before articles, because
            // Boolean.compare(second, first) is negative when first is a tile and second is not.
            int result = Integer.compare(getDistance(first), getDistance(second));
            if (result == 0) {
                result = Boolean.compare(second.isTile, first.isTile);
            }
            if (result != 0) {
                return result;
            }
        }
        // Otherwise, or when scroll following is off, the lower sequence comes first.
        return Long.compare(first.sequence, second.sequence);
    }

    /** How many elements the request's element is away from the focused one. */
    private int getDistance(DownloadRequest request) {
        CollectionScrollPosition position = _scrollPositionManager.getScrollPosition();
        if (position == null || position.getViewableElements() == null) {
            // No known position counts as farthest, so such requests fall back to sequence order
            // among themselves.
            return Integer.MAX_VALUE;
        }
        int index = position.getViewablePosition(request.collectionElement.getContentElement().getName());
        // For example, focus index 5 and viewable index 3 give a distance of 2. An element that is
        // not viewable (index below 0) gives Integer.MAX_VALUE.
        return index < 0 ? Integer.MAX_VALUE : Math.abs(index - position.getFocusIndex());
    }

    //---------------------------------------------------------------------
    // Request
    //---------------------------------------------------------------------

    /** Runs its operation on the scheduler's thread, holding the slot until it is done. */
    private class DownloadRequest implements Runnable {
        final Object key;
        final CollectionElement collectionElement;
        final boolean isTile;
        final Operation<OperationProgress> operation;
        /**
         * Written once, under the lock in addRequest, before the request is scheduled.
         */
        long sequence;

        DownloadRequest(Object key, CollectionElement collectionElement, boolean isTile, Operation<OperationProgress> operation) {
            this.key = key;
            this.collectionElement = collectionElement;
            this.isTile = isTile;
            this.operation = operation;
        }

        @Override
        public void run() {
            try {
                // An operation that is already done, such as a cancelled one, is not started. The
                // finally block still clears the request.
                if (!operation.isDone()) {
                    // The direct executor runs the operation on this scheduler thread, so run
                    // returns only when the operation ends, and the slot stays held until then.
                    operation.start(MoreExecutors.directExecutor());
                }
            } catch (Operation.DoubleStartException e) {
                // A double start is logged, not rethrown.
                DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, e, "Download request was started twice");
            } finally {
                // Always clears the request and updates the pending and focus state, whether the
                // operation ran, was skipped or threw.
                onRequestDone(this);
            }
        }
    }
}
