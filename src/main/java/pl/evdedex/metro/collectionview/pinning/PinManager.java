/*
 * Queues requests to download collections for offline use and runs them one at a time. Requests
 * live on a stack of entries, and each entry's operation is kept in a map keyed by collection. The
 * top entry's operation runs while the entries below it are paused. When an operation is removed,
 * its handler either keeps it for a retry (a plain failure) or drops its entry and resumes the new
 * top. Failed top operations are restarted when the network reconnects or a CollectionActivity
 * resumes, and the constructor re-queues interrupted pins from the database on a background
 * thread. The stack and map are only read or changed while holding this object's monitor.
 */
package pl.evdedex.metro.collectionview.pinning;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.collectionview.CollectionActivity;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.OperationState;
import pl.evdedex.metro.operation.pinning.PinCollectionOperationList;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.ActivityLifecycleService;
import pl.evdedex.metro.utils.DatabaseUtils;
import pl.evdedex.metro.utils.ExceptionUtils;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * Manages pinning of {@link Collection}s for local viewing. Pin requests are kept on a stack;
 * only the {@link Collection} at the top of the stack is actively pinned.
 */
@Singleton
public class PinManager {

    /*
        Details about how pinning works
        ===============================

        When somebody wants to download a journal, they provide a collection element for metadata and a
        collection object for all the collection attributes.

        The PinManager receives all pin requests and puts them all on a stack. The top of the stack is
        the one that is pinning; the previous top is paused. When a pin operation completes, it is
        removed from the stack and the next one is resumed.

        A failed pin operation is kept and retried when the network comes back online or when a
        CollectionActivity is resumed.
    */

    private final OperationFactory _operationFactory;
    /**
     * Runs database queries off the caller's thread; the constructor's restore pass and both bulk
     * unpin methods go through it.
     */
    private final BackgroundExecutor _executor;
    private final DatabaseUtils _databaseUtils;

    /**
     * Reacts only to a move into a connected state. An old value that is null or disconnected,
     * followed by a connected new value, triggers a retry; connected-to-connected or any change to
     * disconnected does nothing.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler =
            new Signal.Handler<PropertyChange<NetworkUtils>>() {
                @Override
                public void onDispatch(PropertyChange<NetworkUtils> netInfopropertyChange) {
                    NetworkInfo oldInfo = (NetworkInfo) netInfopropertyChange.getOldValue();
                    NetworkInfo newInfo = (NetworkInfo) netInfopropertyChange.getNewValue();

                    if ((oldInfo == null || !oldInfo.isConnected()) && (newInfo != null && newInfo.isConnected())) {
                        // Connection restored. Try pinning again.
                        DpsLog.d(DpsLogCategory.PINNING, "We're back online. Retrying pinning Operation if necessary.");
                        retryPinningIfNecessary();
                    }
                }
            };

    /**
     * Every resumed activity is dispatched here, but only CollectionActivity instances trigger a
     * retry.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof CollectionActivity) {
                // Retry a failed pin whenever a CollectionActivity is resumed.
                DpsLog.d(DpsLogCategory.PINNING, "Activity resumed. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };

    /**
     * Pending operation per collection. Lookups use Collection's own equals and hashCode, while
     * stack searches compare entries by reference. An entry stays after a plain failure so the
     * retry path can find it.
     */
    private final Map<Collection, PinCollectionOperationList> _pendingPinOperationsMap = new HashMap<>();

    // Guarded by this PinManager's monitor.
    private final Stack<CollectionToPin> _pendingCollectionsStack = new Stack<>();

    /**
     * Dispatched with the collection each time pinCollection registers a new operation, just
     * before that operation starts.
     */
    private final SignalFactory.SignalImpl<Collection> _operationAddedSignal;
    private final CollectionEvents _collectionEvents;
    private final ExceptionUtils _exceptionUtils;
    private final PreferencesService _preferenceService;

    @Inject
    public PinManager(OperationFactory operationFactory,
                      BackgroundExecutor backgroundExecutor,
                      SignalFactory signalFactory,
                      NetworkUtils networkUtils,
                      ActivityLifecycleService activityLifecycleService,
                      DatabaseUtils databaseUtils,
                      PreferencesService preferenceService,
                      CollectionEvents collectionEvents,
                      ExceptionUtils exceptionUtils) {
        _operationFactory = operationFactory;
        _executor = backgroundExecutor;
        _databaseUtils = databaseUtils;
        _collectionEvents = collectionEvents;
        _exceptionUtils = exceptionUtils;

        networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        _operationAddedSignal = signalFactory.createSignal();
        _preferenceService = preferenceService;

        // _preferenceService must already be assigned, since this check and unpinAllCollections
        // both read it. In preflight mode with no stored account info, every pinned collection is
        // cleared and the restore pass below is skipped.
        if (MainApplication.isPreflight()
                && _preferenceService.getString("PreflightAccountInfo") == null) {
            // Preflight without stored account info: clear all pinned collections.
            unpinAllCollections();
            return;
        }

        // Load any previously unfinished pin operations and resume the pinning process.
        // Use executor b/c of a DB call

        _executor.execute(new Runnable() {
            @Override
            public void run() {

                // Fetches every collection whose pin state is not NONE, ordered by
                // lastAccessedTime with the flag set to true. Each in-progress collection is
                // pushed on the stack in list order, so the last one ends on top and runs while
                // the earlier ones are paused. For example, with X, Y and Z all in progress, Z
                // downloads first.
                List<Collection> unfinishedCollections = _databaseUtils.getCollectionsWithoutPinState(Collection.PinState.NONE, "lastAccessedTime", true);

                DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) that have a pin state", unfinishedCollections.size());

                for (Collection collection : unfinishedCollections) {
                    // Unpin collections the current user is not entitled to.
                    if (!collection.isEntitled()) {
                        // unpinCollection cancels any pending pin operation and starts the
                        // collection's unpin operation.
                        unpinCollection(collection);
                        continue;
                    }

                    // Only collections interrupted mid-download are restarted; others with a set
                    // pin state are left as they are.
                    if (collection.isPinStateSet(Collection.PinState.PIN_IN_PROGRESS)) {
                        // A download was in progress before. Start pinning again.
                        List<CollectionElement> collectionElements = _databaseUtils.getCollectionElementsWithContentElement(collection);

                        if (collectionElements.isEmpty()) {
                            // Nothing we can do if we didn't find a CollectionElement. Log an error rather than crash the app.
                            DpsLog.e(DpsLogCategory.PINNING, "Failed to find a CollectionElement containing a PIN_IN_PROGRESS Collection. Unable to resume pinning. %s", collection.getId());
                            continue;
                        }

                        DpsLog.d(DpsLogCategory.PINNING, "Resuming pinning of Collection %s", collection.getId());
                        // The first element returned supplies the metadata for the pin.
                        pinCollection(collectionElements.get(0), collection);
                    }
                }
            }
        });
    }

    /**
     * Pauses only the top operation, because pinCollection already paused each entry below when it
     * was covered. Returns quietly on an empty stack and logs a warning if the top entry has no
     * operation.
     */
    public synchronized void pauseDownloads() {
        // No collections in the download stack. Pause nothing.
        if (_pendingCollectionsStack.isEmpty()) {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received pause request. Nothing to pause in pin manager.");
            return;
        }

        // Pause only the current operation
        CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
        PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection);

        if (operation == null) {
            DpsLog.w(DpsLogCategory.PINNING, "Unable to pause pin Operation. Could not locate operation for collection %s", collectionToPin.collection.getId());
            return;
        }

        DpsLog.d(DpsLogCategory.PINNING, "Pausing pin manager download for collection %s", collectionToPin.collection.getId());

        operation.pause();
    }

    /**
     * Mirrors pauseDownloads: resumes only the top operation, with the same empty-stack and
     * missing-operation guards.
     */
    public synchronized void resumeDownloads() {
        // No collections in the download stack. Resume nothing.
        if (_pendingCollectionsStack.isEmpty()) {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received resume request. Nothing to resume in pin manager.");
            return;
        }

        // Resume only the current operation
        CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
        PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection);

        if (operation == null) {
            DpsLog.w(DpsLogCategory.PINNING, "Unable to resume pin Operation. Could not locate operation for collection %s", collectionToPin.collection.getId());
            return;
        }

        DpsLog.d(DpsLogCategory.PINNING, "Resuming pin manager download for collection %s", collectionToPin.collection.getId());

        operation.resume();
    }

    /**
     * Brings the collection's pin to the top of the stack and returns the operation doing it. With
     * no usable entry, a new entry is pushed and a new operation started. An entry whose operation
     * FAILED gets a fresh operation and moves to the top. Any other existing entry is moved up and
     * resumed, or left alone if already on top. Whenever the top changes, the previous top is
     * paused.
     */
    public synchronized Operation pinCollection(CollectionElement collectionElement, final Collection collection) {

        String collectionId = collection.getId();
        DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become pinned: %s", collectionId);

        // Find the position of this collection in the pin stack, searching from the top.
        CollectionToPin matchingCollectionToPin = null;
        Operation matchingOperation = null;
        int i;

        // Searches from top to bottom by reference. On a match, i keeps the entry's index for the
        // remove(i) calls below.
        for (i = _pendingCollectionsStack.size() - 1; i >= 0; --i) {
            final CollectionToPin currentCollectionToPin = _pendingCollectionsStack.get(i);
            if (currentCollectionToPin.collection != collection)
                continue;

            matchingCollectionToPin = currentCollectionToPin;
            matchingOperation = _pendingPinOperationsMap.get(matchingCollectionToPin.collection);

            DpsLog.d(DpsLogCategory.PINNING, "Found matching collection at index %d for collection %s", i, collectionId);

            if (matchingOperation == null)
                DpsLog.w(DpsLogCategory.PINNING, "Found a matching collection but not a matching Operation when trying to pin Collection %s", collectionId);

            break;
        }

        boolean startNewOperation = false;
        Collection collectionToPause = null;
        Operation returnOperation;
        CollectionToPin newCollectionToPin;

        // A stack entry without an operation counts as no match, so a new entry is pushed and a
        // new operation is started.
        if (matchingCollectionToPin == null || matchingOperation == null) {
            // No pending Operation for this Collection. Push a new entry on the stack.
            DpsLog.d(DpsLogCategory.PINNING, "Matching Operation was not found in the stack. Starting a new pin Operation for collection %s", collectionId);

            // The current top is remembered before the push so it can be paused once the new entry
            // covers it.
            if (!_pendingCollectionsStack.isEmpty())
                collectionToPause = _pendingCollectionsStack.peek().collection;

            newCollectionToPin = new CollectionToPin(collectionElement, collection);
            _pendingCollectionsStack.push(newCollectionToPin);

            startNewOperation = true;
        } else {
            // The collection was already in the stack.
            final CollectionToPin existingCollectionToPin = matchingCollectionToPin;
            newCollectionToPin = existingCollectionToPin;
            // When the match is already on top, nothing is paused and the stack order is
            // unchanged.
            final boolean isMatchAtTheTopOfTheStack = _pendingCollectionsStack.peek().collection == existingCollectionToPin.collection;

            if (!isMatchAtTheTopOfTheStack)
                collectionToPause = _pendingCollectionsStack.peek().collection;

            // The failed operation is dropped from the map. A new one is created below and
            // attached to the existing stack entry, which is moved to the top of the stack.
            if (matchingOperation.getState() == OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.PINNING, "Matching Operation previously failed to pin. Creating a new Operation for collection %s", collectionId);
                // Once the map entry is gone, the old operation's removed handler no longer finds
                // itself in the map and returns early.
                _pendingPinOperationsMap.remove(existingCollectionToPin.collection);
                if (!isMatchAtTheTopOfTheStack) {
                    // remove(int) takes out the entry at the index found above, and push puts the
                    // same entry back on top. For example, stack A, B, C with B matched becomes A,
                    // C, B.
                    _pendingCollectionsStack.remove(i);
                    _pendingCollectionsStack.push(existingCollectionToPin);
                }
                startNewOperation = true;
            } else if (!isMatchAtTheTopOfTheStack) {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming Operation with state %s and was not at the top of the stack for collection %s", matchingOperation.getState(), collectionId);
                // Collection was pending and is being pinned, but it's not at top of the stack.
                // Move it to the top and resume the operation.
                _pendingCollectionsStack.remove(i);
                _pendingCollectionsStack.push(existingCollectionToPin);
                matchingOperation.resume();
            }
        }

        // Pause the operation that was previously at the top of the stack
        if (collectionToPause != null) {
            // The covered collection's operation is looked up by its map key; a missing one is
            // only logged.
            PinCollectionOperationList toPause = _pendingPinOperationsMap.get(collectionToPause);

            if (toPause != null) {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin Operation from collection %s", toPause.getCollection().getId());
                toPause.pause();
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "We have a collection to pause but an Operation was not found for collection %s", collectionToPause.getId());
            }
        }

        if (startNewOperation) {
            DpsLog.d(DpsLogCategory.PINNING, "Starting a new pin Operation for collection %s", collectionId);

            PinCollectionOperationList operation = _operationFactory.createPinCollectionOperationList(collectionElement, collection);
            returnOperation = operation;

            // The handler runs when the operation is removed, possibly on another thread, so it
            // takes the monitor before touching the stack or map.
            newCollectionToPin.setOperation(operation, new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> operation) {
                    synchronized (PinManager.this) {
                        // Ignores a stale operation, meaning one replaced after failing or one
                        // whose entry unpinCollection already removed.
                        if (_pendingPinOperationsMap.get(collection) != operation) {
                            DpsLog.w(DpsLogCategory.PINNING, "Operation completed but was not found in the pending Operations map. %s", collectionId);
                            return;
                        }

                        OperationState state = operation.getState();

                        // A plain failure keeps the stack entry and map entry so
                        // retryPinningIfNecessary can restart it. A failure with PINNED_WITH_ERROR
                        // set, a completion, or any other state drops the collection and resumes
                        // the next top.
                        if (state == OperationState.FAILED && !collection.isPinStateSet(Collection.PinState.PINNED_WITH_ERROR)) {
                            DpsLog.d(DpsLogCategory.PINNING, "Pin Operation failed. Keeping Operation to retry later for collection %s", collectionId);
                        } else {
                            DpsLog.d(DpsLogCategory.PINNING, "Pin Operation completed with state %s for collection %s", state, collectionId);
                            removeCollectionAndBeginNextPinInStack(collection);
                        }

                        // Completion is tracked for analytics. Failures are tracked by cause,
                        // except NETWORK failures, which record nothing.
                        if (state == OperationState.COMPLETED) {
                            _collectionEvents.trackDownloadCompleteByPinning(collection);
                        } else if (state == OperationState.FAILED) {
                            ExceptionUtils.DownloadFailureType failureType = _exceptionUtils.getDownloadFailureType(operation.getThrowable());
                            switch (failureType) {
                                case NETWORK:
                                    break;
                                case FULL_DISK:
                                    _collectionEvents.trackDownloadTerminatedByNoStorage(collection);
                                    break;
                                case OTHER:
                                    _collectionEvents.trackDownloadTerminatedByError(collection);
                                    break;
                                default:
                                    DpsLog.e(DpsLogCategory.PINNING, "Unhandled failure type "+failureType);
                                    break;
                            }
                        }
                    }
                }
            });
            // The operation goes into the map before the signal and the start, so listeners and
            // the removed handler's identity check both see it as pending.
            _pendingPinOperationsMap.put(collection, operation);
            _operationAddedSignal.dispatch(collection);
            try {
                // If a freshly created operation reports it was already started, the exception is
                // only logged and the operation is still returned.
                operation.start();
            } catch (Operation.DoubleStartException e) {
                DpsLog.wtf(DpsLogCategory.PINNING, "Double starting a newly created Operation.");
            }
        } else {
            // Reached for an existing operation that had not failed. It is returned whether it was
            // just moved up and resumed or was already on top.
            returnOperation = matchingOperation;
        }

        return returnOperation;
    }

    /**
     * UnPins the given {@link Collection}
     *
     * @param collection The {@link Collection} to be unpinned
     * @return {@link Operation}
     */
    public Operation unpinCollection(Collection collection) {
        // Only the map and stack update runs under the monitor; the unpin operation is obtained
        // and resumed outside it.
        DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become unpinned: %s", collection.getId());
        synchronized (this) {
            if (_pendingPinOperationsMap.containsKey(collection)) {
                // Cancels the pending pin, then drops its entry so the next pin on the stack can
                // resume.
                _pendingPinOperationsMap.get(collection).cancel();
                removeCollectionAndBeginNextPinInStack(collection);
            }
        }

        Operation op = collection.getOrCreateUnpinOperation();
        op.resume();
        return op;
    }

    public void unpinAllCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections");

        // Clearing the stored account info first means that if the process restarts before the
        // clear finishes in preflight mode, the constructor clears again.
        _preferenceService.setString("PreflightAccountInfo", null);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                List<Collection> pinnedJournals = _databaseUtils.getCollectionsWithoutPinState(Collection.PinState.NONE, "lastAccessedTime", true);

                for (Collection collection : pinnedJournals) {
                    // Collections with the NONE flag set are skipped.
                    if (!collection.isPinStateSet(Collection.PinState.NONE)) {
                        unpinCollection(collection);
                    }
                }

                // In preflight mode the signed-in user's ID is stored afterwards, so a later
                // construction finds a stored value and skips the full clear. With no signed-in
                // user nothing is stored, and the next start clears again.
                if (MainApplication.isPreflight()) {
                    AdobeAuthUserProfile user = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();

                    if (user != null) {
                        _preferenceService.setString("PreflightAccountInfo", user.getAdobeID());
                    }
                }
            }
        });
    }

    /**
     * In the background, unpins each collection with a set pin state that the current user is not
     * entitled to; entitled ones are untouched.
     */
    public void unpinNonEntitledCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing collections that are not entitled");

        _executor.execute(new Runnable() {
            public void run() {
                List<Collection> pinnedJournals = _databaseUtils.getCollectionsWithoutPinState(Collection.PinState.NONE, "lastAccessedTime", true);

                for (Collection journal : pinnedJournals) {
                    if (!journal.isEntitled()) {
                        unpinCollection(journal);
                    }
                }
            }
        });
    }

    /**
     * Drops the map entry and the first stack entry, counting from the bottom, that refers to the
     * same collection, then resumes the new top unless its operation failed. For stack A, B, C,
     * removing C makes B the top and resumes it. Removing A leaves C on top and calls resume on it
     * again.
     */
    private synchronized void removeCollectionAndBeginNextPinInStack(Collection collection) {
        _pendingPinOperationsMap.remove(collection);

        for (int i = 0; i <= _pendingCollectionsStack.size() - 1; ++i) {
            CollectionToPin current = _pendingCollectionsStack.get(i);
            if (current.collection == collection) {
                // Removal by object; CollectionToPin does not override equals, so this removes
                // that exact entry.
                _pendingCollectionsStack.remove(current);
                break;
            }
        }

        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            Operation operation = _pendingPinOperationsMap.get(collectionToPin.collection);
            if (operation != null) {
                // A failed top is left for retryPinningIfNecessary instead of being resumed.
                if (operation.getState() != OperationState.FAILED) {
                    operation.resume();
                    DpsLog.d(DpsLogCategory.PINNING, "Resuming next pin operation in the stack for collection %s", collectionToPin.collection.getId());
                } else {
                    DpsLog.d(DpsLogCategory.PINNING, "Not resuming next pin operation in the stack because it failed - collection %s", collectionToPin.collection.getId());
                }
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "Next operation in the stack did not match an existing Operation - collection %s", collectionToPin.collection.getId());
            }
        } else {
            DpsLog.d(DpsLogCategory.PINNING, "Pin stack is empty. Done downloading pinned collections.");
        }
    }

    /**
     * Returns the signal that is triggered when the {@link PinManager} adds an {@link Operation} to
     * its pinning queue.
     *
     * @return The signal that will be triggered when an {@link Operation} is added to the
     * {@link PinManager}'s processing queue.
     */
    public Signal<Collection> getOperationAddedSignal() {
        return _operationAddedSignal;
    }

    /**
     * Returns null when the collection has no pending operation, for example after its pin
     * completed or was unpinned.
     */
    public synchronized PinCollectionOperationList getPinOperation(Collection collection) {
        return _pendingPinOperationsMap.get(collection);
    }

    /**
     * Restarts only the top entry, and only if its operation failed; pinCollection then takes its
     * FAILED branch and replaces the operation. Java monitors are reentrant, so the nested
     * synchronized call does not block.
     */
    private synchronized void retryPinningIfNecessary()
    {
        if (_pendingCollectionsStack.isEmpty())
            return;

        CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
        Operation op = _pendingPinOperationsMap.get(collectionToPin.collection);

        if (op != null && op.getState() == OperationState.FAILED)
            pinCollection(collectionToPin.collectionElement, collectionToPin.collection);
    }

    /**
     * One stack entry: the collection, the element that supplies its metadata, and the current
     * operation with its removal handler.
     */
    private static class CollectionToPin {
        public final CollectionElement collectionElement;
        public final Collection collection;
        private PinCollectionOperationList _operation = null;
        private Signal.Handler<Operation<OperationProgress>> _removedHandler = null;

        public CollectionToPin(CollectionElement collectionElement, Collection collection) {
            this.collectionElement = collectionElement;
            this.collection = collection;
        }

        /**
         * Called again with the new operation when a failed pin is retried; the handler on the old
         * operation then fails the map identity check and returns early.
         */
        public void setOperation(PinCollectionOperationList operation, Signal.Handler<Operation<OperationProgress>> removedHandler) {
            _operation = operation;
            _removedHandler = removedHandler;
            _operation.getRemovedSignal().add(_removedHandler);
        }
    }
}
