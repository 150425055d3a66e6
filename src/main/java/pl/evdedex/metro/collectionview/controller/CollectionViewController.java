/*
 * Drives one collection screen. It turns a LoadAt request into a collection element, a publication
 * and a top-level drawer element, builds a CollectionContext once all three are present, and then
 * places one entity view controller per viewable element in a horizontally paging ScrollView2D.
 * updateDisplayIfNecessary is the central step: it queues background runnables whose needs-flags
 * are set, reports work while setup is still running, and then creates the context and the scroll
 * view, in that order. Scrolling goes from onScrollChanged to the context's scroll position
 * manager and comes back through its signal into handleScrollPositionChange. Memory-manager
 * signals drive updateContentLifecycleWindows, which hands out window locations outward from the
 * focus element and sets lifecycle states within memory estimates. Model fields that background
 * runnables touch are read and written under synchronized(this), and the cross-thread flags are
 * atomic or volatile.
 */
package pl.evdedex.metro.collectionview.controller;

import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.collectionview.CollectionActivity;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.CollectionFragment;
import pl.evdedex.metro.collectionview.view.CollectionView;
import pl.evdedex.metro.collectionview.view.OperationProgressBar;
import pl.evdedex.metro.collectionview.view.SplashScreenView;
import pl.evdedex.metro.content.MediaPlaybackManager;
import pl.evdedex.metro.content.MemoryManager;
import pl.evdedex.metro.content.ScrollView2D;
import pl.evdedex.metro.content.delegates.IContentLifecycle;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.EntitlementException;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.CollectionScrollPosition;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.model.vo.CollectionDescriptor;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.OperationState;
import pl.evdedex.metro.operation.RefreshOffersOperation;
import pl.evdedex.metro.operation.article.ApplicationDownloadManager;
import pl.evdedex.metro.operation.article.CollectionDownloadManager;
import pl.evdedex.metro.operation.collection.CollectionLoadElementsOperation;
import pl.evdedex.metro.operation.collection.CollectionLoadMoreElementsOperation;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.operation.refresh.EntityRefreshOperation;
import pl.evdedex.metro.operation.update.EntityUpdateCheckOperation;
import pl.evdedex.metro.operation.update.PublicationUpdateCheckOperation;
import pl.evdedex.metro.placeholder.peekaboo.PeekabooManager;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;
import pl.evdedex.metro.utils.DpsIterator;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.CalledFromWrongThreadException;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.ViewFactory;

/**
 * Loads the Collection/Publication models from shell to an executed state. Creates the appropriate sub view
 * controllers and prioritizes the downloads and lifecycle of existing content.
 *
 */

public class CollectionViewController implements ScrollView2D.ScrollListener {

    /**
     * Both flags are static, so they are shared by every controller in the process. Only the first
     * controller to reach updateDisplayIfNecessary queues _initialApplicationLevelRunnable. Until
     * that runnable sets the completed flag, every controller's display update reports work and
     * skips the rest of the setup.
     */
    private static boolean _hasInitialApplicationRunnableBeenRequested = false;
    private static boolean _hasInitialApplicationRunnableCompleted = false;

    @Inject
    BackgroundExecutor _executor;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    PeekabooManager _peekabooManager;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    CollectionViewUtils _collectionViewUtils;
    @Inject
    ApplicationDownloadManager _applicationDownloadManager;

    private final CollectionFragment _fragment;
    private final HudViewController _hudViewController;
    private CollectionActivity _activity;

    private final CollectionView _collectionView;
    private final SplashScreenView _splashScreenView;
    private final OperationProgressBar _progressBar;

    private CollectionElement _collectionElement;
    private UnversionedReference<Publication> _publication;
    private CollectionElement _drawerCollectionElement;
    /**
     * Maps a viewable-element index to the controller whose view fills that page of the scroll
     * view; the view's id is set to the same index. handleScrollPositionChange re-keys the entries
     * when the viewable list changes.
     */
    private final SparseArray<AbstractEntityViewController> _collectionElementsControllers = new SparseArray<>();
    /**
     * Holds the indexes from left to right of the last handled position. They are used to switch
     * off immediate visibility on pages that have scrolled out of view.
     */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();
    private Operation _pendingOperation = null;
    private ScrollView2D _scrollView = null;
    /**
     * Marked volatile because it is set on the calling thread in updateDisplayIfNecessary and
     * cleared on an executor thread in the finally block of _initialControllerRunnable. While it
     * is true, updateDisplayIfNecessary reports work and does not build the context.
     */
    private volatile boolean _isInitialControllerRunnablePending;
    private CollectionContext _context;
    private boolean _hasActivityTransitionCompleted = false;
    /**
     * _maxDimension is the collection view's size as reported by onSizeChanged. It is null until
     * the first layout, and no scroll view is created while it is null. _priorMaxDimension is the
     * last size applied by layoutArticleCollectionScrollView.
     */
    private Dimension _maxDimension = null;
    private Dimension _priorMaxDimension = null;
    /**
     * Set when an update request arrives during an active memory pass. It makes
     * updateContentLifecycleWindows run once more right after it ends its own pass.
     */
    private boolean _needsLifecycleWindowUpdate = false;
    private boolean _isActivityPaused = false;
    private LoadAt _loadAt = null;
    private LoadAtStatus _loadAtStatus = LoadAtStatus.READY;
    private CollectionScrollPosition _scrollPosition = null;
    private boolean _isActivityDestroyed = false;
    private boolean _isHorizontalNavigationEnabled = true;
    /**
     * Scratch state for updateContentLifecycleWindows. _remainingWindowSize tracks the window
     * locations not yet given to a controller. _controllerAtWindowLocation records, by
     * WindowLocation ordinal, which controller holds each location.
     */
    private final WindowSize _remainingWindowSize = new WindowSize();
    private final AbstractEntityViewController[] _controllerAtWindowLocation = new AbstractEntityViewController[WINDOW_LOCATION_LENGTH];
    /**
     * The constant is declared after the array that uses it. Because it is static, it is
     * initialized when the class loads, before any instance field initializer reads it as the
     * array length.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change) {
            // Only changes to the scrollPosition property are handled. The work is posted to the
            // UI thread because it moves views and touches the scroll view.
            if("scrollPosition".equals(change.getPropertyName())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleScrollPositionChange(change);
                    }
                });
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _pendingOperationRemovedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            // setPendingOperation calls this handler directly as soon as it attaches it, so an
            // operation that has already finished is cleared at once. Clearing it also detaches
            // this handler from that operation's removed signal. Only a COMPLETED state
            // invalidates the lifecycle windows; a failed or cancelled operation just clears the
            // pending slot.
            if(operation.isDone()) {
                setPendingOperation(null);
            }
            if(operation.getState() == OperationState.COMPLETED) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
            NetworkInfo newValue = (NetworkInfo) change.getNewValue();

            // Only an offline-to-online change invalidates the windows. For example, old null or
            // disconnected with new connected triggers it, while connected to connected, or
            // connected to disconnected, does nothing.
            if((oldValue == null || !oldValue.isConnected()) && newValue != null && newValue.isConnected()) {
                DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "We're back online. Invalidating the lifecycle windows.");
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    private final Runnable _updateDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            updateDisplayIfNecessary();
        }
    };

    /**
     * This initial true is replaced in the constructor before the first display update, so the
     * publication check is queued only for top-level collections. The runnable sets the flag back
     * to true on any exception, so the next updateDisplayIfNecessary queues it again.
     */
    private final AtomicBoolean _needsPublicationUpdate = new AtomicBoolean(true);
    private final Runnable _updatePublication = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized(CollectionViewController.this) {
                    // Swaps in the application's current publication under the lock. The update
                    // check runs only when the publication is not a shell, and it blocks this
                    // executor thread until the check finishes.
                    _publication = MainApplication.getPublication();
                }

                if(!_publication.getCurrent().isShell()) {
                    PublicationUpdateCheckOperation op = (PublicationUpdateCheckOperation) _publication.checkForUpdate();
                    op.waitForCompletion();
                }
            }
            catch (Exception e) {
                _needsPublicationUpdate.set(true);
                DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for Publication/TLC update");
            }
        }
    };

    private final Runnable _updateTopLevelCollection = new Runnable() {
        @Override
        public void run() {
            try {
                // Reads _context, so it is queued only from onResume and only when a context
                // exists. The drawer element is copied under the lock and checked with forceQuery
                // true. A failure here is only logged; unlike _updatePublication, no flag requests
                // a retry.
                UnversionedReference<Publication> publication = _context.getPublication();

                if(!publication.getCurrent().isShell()) {
                    boolean forceQuery = true;
                    CollectionElement drawerCollectionElement;
                    // Gather the top level collection, then check it for an update.
                    synchronized(CollectionViewController.this) {
                        drawerCollectionElement = _drawerCollectionElement;
                    }
                    EntityUpdateCheckOperation op = drawerCollectionElement.getUnversionedReference().checkForUpdate(forceQuery);
                    op.waitForCompletion();
                }
            }
            catch (Exception e) {
                DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for Publication/TLC update");
            }
        }
    };

    /**
     * This volatile flag stops a second previous-page load from being queued while one is running.
     * updateDisplayIfNecessary sets it before execute, and the finally block clears it even when
     * the load throws. _isLoadingMoreElementsNext works the same way for the next page.
     */
    private volatile boolean _isLoadingMoreElementsPrevious = false;
    private final Runnable _loadMoreElementsPrevious = new Runnable() {
        @Override
        public void run() {
            try {
                Collection collection = _context.getCollection();
                // Loads relative to the chunk held by _scrollPosition at the moment the runnable
                // runs, not at the moment it was queued.
                CollectionLoadMoreElementsOperation op = collection.loadMoreElements(_scrollPosition.getChunk(), ISignalingPagedChunk.LoadMoreOption.PREV);
                op.waitForCompletion();
            }
            catch (Exception e) {
                // Failures are ignored; the loading flag is reset below.
            }
            finally {
                _isLoadingMoreElementsPrevious = false;
            }
        }
    };

    private volatile boolean _isLoadingMoreElementsNext = false;
    private final Runnable _loadMoreElementsNext = new Runnable() {
        @Override
        public void run() {
            try {
                Collection collection = _context.getCollection();
                CollectionLoadMoreElementsOperation op = collection.loadMoreElements(_scrollPosition.getChunk(), ISignalingPagedChunk.LoadMoreOption.NEXT);
                op.waitForCompletion();
            }
            catch (Exception e) {
                // Failures are ignored; the loading flag is reset below.
            }
            finally {
                _isLoadingMoreElementsNext = false;
            }
        }
    };

    private final AtomicBoolean _needsCollectionRefresh = new AtomicBoolean(false);
    private final AtomicBoolean _needsPublicationRefresh = new AtomicBoolean(false);
    private final AtomicBoolean _needsLoadAtRefresh = new AtomicBoolean(false);
    private final AtomicBoolean _needsInitialControllerRunnable = new AtomicBoolean(false);
    /**
     * The steps run in this order: publication, then collection, then loadAt. Each flag is cleared
     * with getAndSet before its step runs. A failed step restores its own flag and
     * _needsInitialControllerRunnable and then returns, so later steps wait. The next
     * updateDisplayIfNecessary queues the whole runnable again, and steps that already succeeded
     * are skipped.
     */
    private final Runnable _initialControllerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // If one fails we must set the 'needsInitialControllerRunnable' again.
                if (_needsPublicationRefresh.getAndSet(false)) {
                    if (!refreshPublication()) {
                        _needsPublicationRefresh.set(true);
                        _needsInitialControllerRunnable.set(true);
                        return;
                    }
                }

                if (_needsCollectionRefresh.getAndSet(false)) {
                    if (!refreshCollection()) {
                        _needsCollectionRefresh.set(true);
                        _needsInitialControllerRunnable.set(true);
                        return;
                    }
                }

                if (_needsLoadAtRefresh.getAndSet(false)) {
                    // Only find-element and get-entity loads need the remote loadAt lookup, and
                    // _loadAtStatus stays PENDING while it runs. Any other type is marked SUCCESS
                    // at once, which later allows fragment navigation when the context is built.
                    if ((_loadAt.getType() == LoadAt.Type.LOAD_VIA_FIND_ELEMENT) ||
                            (_loadAt.getType() == LoadAt.Type.LOAD_VIA_GET_ENTITY)) {

                        _loadAtStatus = LoadAtStatus.PENDING;
                        if (!handleLoadAt(_loadAt)) {
                            _needsLoadAtRefresh.set(true);
                            _needsInitialControllerRunnable.set(true);
                            return;
                        }
                    } else {
                        _loadAtStatus = LoadAtStatus.SUCCESS;
                    }
                }
                // Invalidating after every step has succeeded allows
                // _updateContentLifecycleHandler, when the memory manager dispatches its signal,
                // to run updateDisplayIfNecessary again on the UI thread. That run then finds the
                // models set and builds the context.
                _memoryManager.onLifecycleWindowsInvalidated();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, e, "Unhandled failure while updating.");
                _needsInitialControllerRunnable.set(true);
            } finally {
                // The flag is cleared in finally, so a success, an early return after a failed
                // step, and an exception all end the pending state. This lets
                // updateDisplayIfNecessary act on a restored needs-flag.
                _isInitialControllerRunnablePending = false;
            }
        }
    };

    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void data) {
            // Before the context and scroll view exist there are no windows to lay out. Instead
            // the signal re-runs updateDisplayIfNecessary on the UI thread so setup can continue.
            // Afterwards it recomputes the windows for the current position, which must happen on
            // the main thread.
            if(_context == null || _scrollView == null) {
                _threadUtils.runOnUiThread(_updateDisplayRunnable);
            } else {
                updateContentLifecycleWindows(_scrollPosition);
            }
        }
    };

    private final Runnable _initialApplicationLevelRunnable = new Runnable() {

        @Override
        public void run() {
            // Setting the static completed flag lets every controller's updateDisplayIfNecessary
            // move past its waiting state. The invalidation that follows prompts that update.
            _entitlementService.getEntitlements();
            _hasInitialApplicationRunnableCompleted = true;
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };

    /**
     * Starts true, so the first display update queues a metering refresh. An IOException sets it
     * back to true so the next display update retries. _needsOffersRefresh works the same way, but
     * offers are only queued once a context exists, because the runnable reads _context.
     */
    private final AtomicBoolean _needsMeteringInfoRefresh = new AtomicBoolean(true);
    private final Runnable _refreshMeteringInfoRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                _entitlementService.refreshMeteringInfo();
            } catch (IOException e) {
                _needsMeteringInfoRefresh.set(true);
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Metering info refresh failed");
            }
        }
    };

    private final AtomicBoolean _needsOffersRefresh = new AtomicBoolean(true);
    private final Runnable _refreshOffersRunnable = new Runnable() {

        @Override
        public void run() {
            // Failure is decided by the operation's FAILED state, not by whether waitForCompletion
            // threw. An exception is logged, but the retry flag is set only on FAILED.
            Collection collection = _context.getCollection();
            RefreshOffersOperation op = collection.refreshOffers();

            try {
                op.waitForCompletion();
            } catch (Exception e) {
                // Only logged; failure is checked directly on the operation below.
                DpsLog.e(DpsLogCategory.OFFERS, e);
            }

            if(op.getState() == OperationState.FAILED) {
                _needsOffersRefresh.set(true);
                DpsLog.e(DpsLogCategory.OFFERS, "Failed to refresh offers for collection %s", collection.getId());
            }
        }
    };

    /**
     * Starts false. The constructor sets it, along with _needsRestorePurchases, only while the
     * process-wide entitlement fetch has not completed. An IOException sets it back to true so the
     * refresh is retried.
     */
    private final AtomicBoolean _needsIntegratorsRefresh = new AtomicBoolean(false);
    private final Runnable _refreshIntegratorsRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                _entitlementService.refreshIntegrators();
            } catch (IOException e) {
                _needsIntegratorsRefresh.set(true);
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
            }
        }
    };

    private final AtomicBoolean _needsRestorePurchases = new AtomicBoolean(false);
    private final Runnable _restorePurchasesRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                _entitlementService.restorePurchases();
            } catch (IOException e) {
                _needsRestorePurchases.set(true);
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Restore purchases failed");
            } catch (EntitlementException e) {
                // An EntitlementException is only logged and does not set the flag, so unlike an
                // IOException it is not retried.
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Restore purchases failed");
            }
        }
    };

    private final Signal.Handler _focusControllerFinishedDownloadingHandler = new Signal.Handler() {
        @Override
        public void onDispatch(final Object data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread. Downloads are re-enabled on all child controllers
                    // only if the controller that finished still holds the element at the current
                    // focus index. Otherwise the dispatch is ignored, because a newer focus
                    // controller will send its own.
                    List<CollectionElement> viewableElements = _scrollPosition.getViewableElements();
                    int focusIndex = _scrollPosition.getFocusIndex();
                    AbstractEntityViewController finishedController = (AbstractEntityViewController) data;

                    if((viewableElements.get(focusIndex) == finishedController.getCollectionElement()) && (_collectionElementsControllers.size() != 0)) {
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished downloading. Notifying child controllers that they can resume downloading.");
                        ArrayList<AbstractEntityViewController> controllers = new ArrayList<>();
                        // startIndex is the finished controller's position in the SparseArray's
                        // key order, not its key. For example, with keys 3, 4, 5, 6 and the
                        // finished controller at key 5, startIndex is 2. If the controller is not
                        // found, the walk starts at position 0.
                        int startIndex = 0;

                        for(int i = 0; i < _collectionElementsControllers.size(); ++i) {
                            AbstractEntityViewController controller = _collectionElementsControllers.valueAt(i);

                            if(controller == finishedController) {
                                startIndex = controllers.size();
                            }

                            controllers.add(controller);
                        }

                        // Controllers are released starting from the focus controller and moving
                        // outward, in the traversal DpsIterator names OUTWARD_HIGH_INDEX_FIRST.
                        DpsIterator<AbstractEntityViewController> controllerIterator = new DpsIterator<>(controllers, startIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

                        while(controllerIterator.hasNext()) {
                            controllerIterator.next().setPreventNewDownloads(false);
                        }
                    } else {
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished downloading but it is no longer the focus controller. Ignoring download done dispatch.");
                    }
                }
            });
        }
    };

    /**
     * Requires a non-null activity and a non-null loadAt, since getType is called on it right
     * away. The constructor resolves whatever model objects it can, sets the needs-flags for the
     * rest, and runs one display update. It hides the splash only if that update reports no work.
     */
    CollectionViewController(CollectionActivity activity, HudViewController hudViewController, CollectionFragment fragment, LoadAt loadAt) {
        if(activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        // Injection must come first, because every injected field used below is null until this
        // call.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _activity = activity;
        _hudViewController = hudViewController;
        _fragment = fragment;
        _loadAt = loadAt;

        // Only element-id loads wait for setActivityTransitionCompleted before the scroll view is
        // created. Every other type counts the transition as already done.
        if(_loadAt.getType() != LoadAt.Type.LOAD_VIA_ELEMENT_ID) {
            _hasActivityTransitionCompleted = true;
        }

        // Each helper may return null. The switch below fills gaps from the application's
        // publication, and any element still missing is left to the refresh steps in
        // _initialControllerRunnable.
        _collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(_loadAt);
        _publication = _collectionViewUtils.getPublicationFromLoadAt(_loadAt);
        _drawerCollectionElement = _collectionViewUtils.getTopLevelCollectionElementFromLoadAt(_loadAt);
        _collectionView = _viewFactory.createCollectionFragmentLayout(_activity);
        _progressBar = (OperationProgressBar)_collectionView.findViewById(R.id.operationProgressBar);
        _splashScreenView = (SplashScreenView)_collectionView.findViewById(R.id.splashScreenView);

        _collectionView.setOnSizeChangedListener(new CollectionView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h) {
                // A new Dimension is stored only when the size really changes. Moving from
                // 1080x1920 to the same size is ignored. Rotating to 1920x1080 stores the new size
                // and invalidates the windows, and a later display update then re-lays out the
                // scroll view when the size differs from _priorMaxDimension.
                if((_maxDimension == null) || (_maxDimension.width != w) || (_maxDimension.height != h)) {
                    _maxDimension = new Dimension(w, h);
                    _memoryManager.onLifecycleWindowsInvalidated();
                }
            }
        });

        // Both signals use the same handler. onPause and onResume detach and reattach only the
        // reserved-memory signal; the out-of-memory signal stays attached until onDestroy.
        _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
        _memoryManager.getOutOfMemorySignal().add(_updateContentLifecycleHandler);
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        switch (_loadAt.getType()) {
            case LOAD_VIA_ELEMENT_ID:
                // For element-id loads, the publication and drawer are filled in only when the
                // element itself was resolved. If it was not, the collection-refresh flag set
                // below sends the work to the background runnable.
                if (_collectionElement != null) {
                    if (_publication == null) {
                        _publication = MainApplication.getPublication();
                    }
                    if (_drawerCollectionElement == null) {
                        _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                    }
                }
                break;
            case LOAD_VIA_TOP_LEVEL_CONTENT:
                if (_publication == null) {
                    _publication = MainApplication.getPublication();
                }

                // A shell publication cannot supply top-level content yet, so both refreshes are
                // deferred to _initialControllerRunnable. There, refreshPublication sets both the
                // element and the drawer.
                if (_publication.getCurrent().isShell()) {
                    _needsPublicationRefresh.set(true);
                    _needsCollectionRefresh.set(true);
                } else {
                    if (_collectionElement == null) {
                        _collectionElement = _publication.getCurrent().getTopLevelContent();
                    }
                    if (_drawerCollectionElement == null) {
                        _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
                    }
                }
                break;
            case LOAD_VIA_SIDELOADING:
                // A sideloaded collection is its own drawer collection.
                _publication = MainApplication.getPublication();
                _drawerCollectionElement = _collectionElement;
                break;
            case LOAD_VIA_FIND_ELEMENT:
            case LOAD_VIA_GET_ENTITY:
                _needsLoadAtRefresh.set(true);
                // We'll process this part of the loadAt in the needsInitialControllerRunnable step.
                break;
        }

        // While the process-wide entitlement fetch has not completed, this controller also queues
        // an integrator refresh and a purchase restore on its first display update.
        if(!_hasInitialApplicationRunnableCompleted) {
            _needsIntegratorsRefresh.set(true);
            _needsRestorePurchases.set(true);
        }

        // These lines override the values set earlier. For example, a top-level load whose
        // publication is not a shell and whose top-level collection is not a shell leaves all
        // three refresh flags false. In that case the context can be built without the background
        // runnable once the application-level fetch has completed.
        _needsPublicationUpdate.set(((_publication != null) && (_collectionElement != null) && (_collectionElement.isTopLevelCollection())));
        _needsCollectionRefresh.set(((_collectionElement == null) || (_collectionElement.getContentElement().isShell())));
        _needsInitialControllerRunnable.set(_needsCollectionRefresh.get() || _needsPublicationRefresh.get() || _needsLoadAtRefresh.get());

        // If nothing is pending, the splash is hidden at once. Otherwise it stays until the scroll
        // view is created, where it is faded out.
        boolean isDoingWork = updateDisplayIfNecessary();

        if(!isDoingWork) {
            _splashScreenView.setVisibility(View.GONE);
        }
    }

    public synchronized CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    /**
     * This unblocks scroll-view creation for element-id loads. The invalidation that follows lets
     * the next display update create it.
     */
    public void setActivityTransitionCompleted() {
        _hasActivityTransitionCompleted = true;
        _memoryManager.onLifecycleWindowsInvalidated();
    }

    private void handleScrollPositionChange(PropertyChange<CollectionScrollPositionManager> change) {

        // Nothing is done until the scroll view exists, because every step here moves or sizes
        // views inside it.
        if(_scrollView != null) {
            CollectionScrollPosition oldValue = (CollectionScrollPosition) change.getOldValue();
            _scrollPosition = (CollectionScrollPosition) change.getNewValue();

            // The viewable list changed; re-key the controllers to their new positions.
            if (oldValue.getViewableElements() != _scrollPosition.getViewableElements()) {
                // The scrollable width becomes one page of _maxDimension.width for each viewable
                // element.
                _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, _maxDimension.width, _scrollPosition.getViewableElements().size(), _maxDimension.height, 1.0f);
                // The controllers are copied first and the live array is cleared, so the loop can
                // refill it under new keys without overwriting entries it has not reached yet. For
                // example, if an element is inserted at the front, the controller keyed 2 moves to
                // 3 and the one keyed 3 moves to 4. A controller whose element name is no longer
                // viewable is unloaded and its view is removed.
                SparseArray<AbstractEntityViewController> controllers = _collectionElementsControllers.clone();
                _collectionElementsControllers.clear();

                for(int i = 0; i < controllers.size(); ++i) {
                    int key = controllers.keyAt(i);
                    AbstractEntityViewController controller = controllers.valueAt(i);
                    CollectionElement element = controller.getCollectionElement();
                    String name = element.getContentElement().getName();
                    int viewableIndex = _scrollPosition.getViewablePosition(name);

                    if(viewableIndex == -1) {
                        // Dispose of the controller because this element is no longer viewable.
                        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Content element controller was not found in the new viewable list for element name %s. Removing and unloading controller.", name);
                        controller.unloadController();
                        _scrollView.removeView(controller.getView());
                    }
                    else {

                        if(viewableIndex != key) {
                            controller.setMaxDimensions(_maxDimension, viewableIndex);
                            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Visible elements list changed. Moving controller from index %d to new index %d for element with name %s", key, viewableIndex, name);
                        }

                        _collectionElementsControllers.put(viewableIndex, controller);
                    }
                }

                // Indexes may have shifted, so the download manager recomputes the priority of its
                // downloads.
                _context.getCollectionDownloadManager().updateDownloadPriority();

                if(oldValue.getLeftIndex() != _scrollPosition.getLeftIndex()) {
                    // Keeps the same offset inside the page when the left index moves. With a
                    // width of 1000 and scrollX 2350, pageOffset is 350; if the new left index is
                    // 4, the view jumps without animation to 4350.
                    int pageOffset = _scrollView.getScrollX() % _maxDimension.width;
                    int scrollX = (_scrollPosition.getLeftIndex() * _maxDimension.width) + pageOffset;
                    _scrollView.scrollToScaledPosition(scrollX, 0, false, false);
                }
            }

            // Update immediate visibility if necessary.
            if((oldValue.getLeftIndex() != _scrollPosition.getLeftIndex()) || (oldValue.getRightIndex() != _scrollPosition.getRightIndex())) {
                handleImmediateVisibilityChange(_scrollPosition);
            }

            // Only notify listeners if the focus position changed.
            if(oldValue.getFocusIndex() != _scrollPosition.getFocusIndex()) {
                // Inform the media manager directly.
                _mediaManager.onFocusEntityChanged();
                _memoryManager.onLifecycleWindowsInvalidated();
                // Passes the old position and forceUpdate false, so load-more is only considered
                // in the direction the focus moved.
                updateDisplayIfNecessary(oldValue, _scrollPosition, false);
            }

            NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor)change.getOrigin();

            // We don't want to set the scroll position if we are the ones who caused it in the first place.
            if(desc.caller != this && desc.caller != _context.getScrollPositionManager()) {
                // A change that came from somewhere else, such as navigation, stops any running
                // scroll animation and moves the view to the new focus page. It animates only if
                // the descriptor asks for it.
                _scrollView.finishAnimation();
                scrollToCurrentPosition(desc.animate);
            }
        }
    }

    private void layoutArticleCollectionScrollView(int maxWidth, int maxHeight, List<CollectionElement> viewableElements) {
        // The scroll view is re-laid out only when the size differs from the last applied one. For
        // example, a second call with the same 1080x1920 skips all of this, while a change to
        // 1920x1080 rescales the view and resizes every existing controller page with its own
        // index.
        if((_priorMaxDimension == null) || (_priorMaxDimension.width != maxWidth) || (_priorMaxDimension.height != maxHeight)) {
            _scrollView.setScalingFactor(1.0f, 1.0f, new Rect(0, 0, maxWidth, maxHeight), true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maxWidth, maxHeight, Gravity.CENTER);
            _scrollView.setLayoutParams(params);
            _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, maxWidth, viewableElements.size(), maxHeight, 1.0f);

            // Make sure all of the visible children in the scrollview have the proper dimensions set.
            for(int i = 0; i < _collectionElementsControllers.size(); ++i) {
                _collectionElementsControllers.valueAt(i).setMaxDimensions(new Dimension(maxWidth, maxHeight), _collectionElementsControllers.keyAt(i));
            }
        }

        _priorMaxDimension = new Dimension(maxWidth, maxHeight);
    }

    /**
     * Updates the content lifecycle windows for a new scroll position. Note, this assumes calls are
     * not made from within a memory pass.
     *
     * @param position
     *          The scroll position to use as a basis for adjacency regarding lifecycle windows.
     */
    private void updateContentLifecycleWindows(CollectionScrollPosition position) {
        // Must run on the main thread, because it adds and removes views and unloads controllers.
        if(!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        }
        if(position != null) {
            if (_memoryManager.isMemoryPassActive()) {
                // If we receive this, then it means we must immediately dispatch the entire process again once we're done.
                _needsLifecycleWindowUpdate = true;
            } else if (!position.getViewableElements().isEmpty()) {

                _memoryManager.startMemoryPass();

                // Initial values for all of the window locations.
                if (_isHorizontalNavigationEnabled) {
                    _remainingWindowSize.setLocationsToInitialValues();
                } else {
                    // Horizontal navigation is disabled, so only the in-view location is available.
                    _remainingWindowSize.setLocationsToDisabled();
                    _remainingWindowSize.set(WindowLocation.IN_VIEW, true);
                }
                // Clear all of the current references.
                for (int i = 0; i < _controllerAtWindowLocation.length; ++i) {
                    _controllerAtWindowLocation[i] = null;
                }

                // Every existing controller starts out marked for disabling. Each index the loop
                // assigns is removed from this set, so controllers outside the reached range are
                // unloaded afterwards. Indexes skipped by the continue below are not removed, so
                // they are unloaded too.
                SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();
                SparseArray<AbstractEntityViewController> controllersProcessed = new SparseArray<>();
                List<CollectionElement> entities = position.getViewableElements();
                int startIndex = position.getFocusIndex();
                int currentLeftIndex = startIndex;
                int currentRightIndex = startIndex;

                // The focus element always gets a controller.
                AbstractEntityViewController focusController = getCollectionElementsController(position.getViewableElements().get(startIndex), startIndex, 0, true, false);
                boolean focusFinishedDownloading = focusController.hasFinishedDownloading();

                if (!focusFinishedDownloading) {
                    focusController.getFinishedDownloadingSignal().add(_focusControllerFinishedDownloadingHandler);
                }

                // Iterate outward from the focus, higher indexes first.
                DpsIterator<CollectionElement> collectionElementIterator = new DpsIterator<>(entities, startIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

                while (collectionElementIterator.hasNext()) {
                    // The index is read before next() so that currentLeftIndex and
                    // currentRightIndex always hold the furthest index reached on each side. The
                    // stop test below relies on them.
                    int currentIndex = collectionElementIterator.getIndexOfNextItem();

                    if (currentIndex > startIndex) {
                        currentRightIndex = currentIndex;
                    } else if (currentIndex < startIndex) {
                        currentLeftIndex = currentIndex;
                    }

                    CollectionElement collectionElement = collectionElementIterator.next();

                    // Skip elements on a side that has no space left.
                    if (((currentIndex > startIndex) && (!_remainingWindowSize.containsEnabledRightSideWindowLocation()))
                            || ((currentIndex < startIndex) && (!_remainingWindowSize.containsEnabledLeftSideWindowLocation()))) {

                        continue;
                    }

                    // The distance is signed: negative on the left of the focus and positive on
                    // the right.
                    int distance = currentIndex - startIndex;
                    AbstractEntityViewController controller;

                    if (distance == 0) {
                        // The iterator starts at the focus index.
                        controller = focusController;
                    } else {
                        controller = getCollectionElementsController(collectionElement, currentIndex, distance, distance == 0, !focusFinishedDownloading);
                        // Only the focus controller should release its neighbours. Removing the
                        // handler here covers a controller that was the focus in an earlier pass.
                        controller.getFinishedDownloadingSignal().remove(_focusControllerFinishedDownloadingHandler);
                    }

                    controllersToDisable.remove(currentIndex);

                    WindowSize collectionElementWindowSize = controller.getWindowSize();

                    // The focus element copies from every enabled location and is centred on
                    // IN_VIEW. Elements on the right or left copy only from their own side.
                    // Whatever the controller then takes is disabled in _remainingWindowSize, so
                    // the next element on that side gets what remains.
                    if (currentIndex == startIndex) {
                        collectionElementWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
                        collectionElementWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
                    } else if (currentIndex > startIndex) {
                        collectionElementWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
                    } else {
                        collectionElementWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
                    }

                    controller.updateWindowSize(collectionElementWindowSize);
                    _remainingWindowSize.disableFrom(collectionElementWindowSize);

                    for (WindowLocation location : WindowLocation.values()) {
                        if (collectionElementWindowSize.get(location)) {
                            int ordinal = location.ordinal();

                            // Each location may belong to only one controller, and a second claim
                            // throws. The memory loops below depend on there being one controller
                            // per ordinal.
                            if (_controllerAtWindowLocation[ordinal] == null) {
                                _controllerAtWindowLocation[ordinal] = controller;
                                controllersProcessed.put(currentIndex, controller);
                            } else {
                                throw new IllegalStateException("CollectionElements controller was not null at location " + location);
                            }
                        }
                    }

                    boolean windowsDisabled = false;

                    // Stop once no further element can get a window. For example, with focus 0 on
                    // a 5-element list, currentLeftIndex stays 0, so the loop ends as soon as the
                    // right side has no enabled location. A focus element that takes every
                    // location ends the loop straight away.
                    if (currentIndex == startIndex) {
                        windowsDisabled = !_remainingWindowSize.containsEnabledWindowLocation();
                    } else if (currentIndex > startIndex) {
                        // Break if nothing on the right or nothing on the left (if we're at the beginning of the view list or there is also no more space on the left).
                        windowsDisabled = (!_remainingWindowSize.containsEnabledRightSideWindowLocation() && ((currentLeftIndex <= 0) || (!_remainingWindowSize.containsEnabledLeftSideWindowLocation())));
                    } else {
                        // Break if nothing on the left or nothing on the right (if we're at the end of the view list or there is also no more space on the right).
                        windowsDisabled = (!_remainingWindowSize.containsEnabledLeftSideWindowLocation() && ((currentRightIndex >= (entities.size() - 1)) || (!_remainingWindowSize.containsEnabledRightSideWindowLocation())));
                    }

                    if (windowsDisabled) {
                        break;
                    }
                }

                // The leftovers have no window in this pass, so they are unloaded, their views are
                // removed from the scroll view, and they are dropped from the live array.
                for(int i = 0; i < controllersToDisable.size(); ++i) {
                    int index = controllersToDisable.keyAt(i);
                    AbstractEntityViewController controllerToDisable = controllersToDisable.get(index);
                    controllerToDisable.unloadController();
                    _scrollView.removeView(controllerToDisable.getView());
                    _collectionElementsControllers.remove(index);
                }

                // This is a separate first pass: every processed controller is told an update is
                // starting before any distance or scale is changed.
                for(int i = 0; i < controllersProcessed.size(); ++i) {
                    controllersProcessed.valueAt(i).onLifecycleUpdateStarting();
                }

                for(int i = 0; i < controllersProcessed.size(); ++i) {
                    AbstractEntityViewController controller = controllersProcessed.valueAt(i);
                    int distance = controllersProcessed.keyAt(i) - startIndex;
                    controller.setDistanceFromFocusCollectionElement(distance, distance == 0);

                    // Non-focus articles are reset to their default scale.
                    if(distance != 0) {
                        controller.setArticleScaleToDefault();
                    }
                }

                // Memory estimates are added in ordinal order, and the first controller that
                // cannot fit sets the cutoff; empty slots are skipped. For example, with five
                // locations and a failure at ordinal 3, ordinals 3 and 4 get FAR and ordinals 0 to
                // 2 get their location's default state. If nothing fails, the cutoff equals
                // WINDOW_LOCATION_LENGTH and nothing is set to FAR.
                int locationOrdinalCutoff;

                for (locationOrdinalCutoff = 0; locationOrdinalCutoff < WINDOW_LOCATION_LENGTH; ++locationOrdinalCutoff) {
                    AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinalCutoff];

                    if ((controller != null) && (!controller.addMemoryEstimate(WindowLocation.values()[locationOrdinalCutoff]))) {
                        DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[locationOrdinalCutoff]);
                        break;
                    }
                }

                int locationOrdinal;

                // If the memory estimates capped the process early, then we need to disable window location states for all controllers past this point.
                for (locationOrdinal = locationOrdinalCutoff; locationOrdinal < WINDOW_LOCATION_LENGTH; ++locationOrdinal) {
                    AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinal];

                    if (controller != null) {
                        WindowLocation location = WindowLocation.values()[locationOrdinal];
                        controller.setContentLifecycle(location, IContentLifecycle.LifecycleState.FAR);
                    }
                }

                // Any controllers that are within the memory estimate bounds should have their default lifecycle window state set.
                for (locationOrdinal = 0; locationOrdinal < locationOrdinalCutoff; ++locationOrdinal) {
                    AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinal];

                    if (controller != null) {
                        WindowLocation location = WindowLocation.values()[locationOrdinal];
                        controller.setContentLifecycle(location, location.getLifecycleState());
                    }
                }

                // The pass is ended before the repeat check, so the repeated call can start a new
                // pass. That call uses _scrollPosition, the latest position, rather than the one
                // passed in.
                _memoryManager.endMemoryPass();

                if (_needsLifecycleWindowUpdate) {
                    _needsLifecycleWindowUpdate = false;
                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
                    updateContentLifecycleWindows(_scrollPosition);
                }
            }
        }
    }

    /**
     * Every index from left to right inclusive gets a controller, which is created if missing, and
     * is marked immediately visible. Indexes that were visible last time but are not now are
     * switched off. For example, if the last set was {3, 4} and the new range is 4 to 5, pages 4
     * and 5 are on and page 3 is off.
     */
    private void handleImmediateVisibilityChange(CollectionScrollPosition position) {
        Set<Integer> lastWindowIndexes = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<>();

        int focusIndex = position.getFocusIndex();

        // Neighbours created here block new downloads while the focus controller is still
        // downloading, matching the rule used by the lifecycle pass.
        AbstractEntityViewController focusController = getCollectionElementsController(position.getViewableElements().get(focusIndex), focusIndex, 0, true, false);
        boolean focusFinishedDownloading = focusController.hasFinishedDownloading();

        for(int i = position.getLeftIndex(); i <= position.getRightIndex(); ++i) {
            AbstractEntityViewController controller;

            if(i == focusIndex) {
                controller = focusController;
            }
            else {
                CollectionElement element = position.getViewableElements().get(i);
                controller = getCollectionElementsController(element, i, i - position.getFocusIndex(), true, !focusFinishedDownloading);
            }

            controller.setImmediateVisibility(true);
            lastWindowIndexes.remove(i);
            _lastVisibleWindowSet.add(i);
        }

        for(Integer index : lastWindowIndexes) {
            AbstractEntityViewController controller = _collectionElementsControllers.get(index);

            if(controller != null) {
                controller.setImmediateVisibility(false);
            }
        }
    }

    @Override
    public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
        // Scrolls are ignored before the context exists. The focus stays put while its page is
        // still in the viewport. For example, with focus 3, a viewport spanning pages 3 and 4
        // keeps focus 3, pages 4 and 5 move it to 4, and pages 1 and 2 move it to 2.
        if(_context != null) {
            int leftCollectionElementsIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            int rightCollectionElementsIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
            int previousFocusIndex = _scrollPosition.getFocusIndex();
            int nextFocusIndex = previousFocusIndex;

            if((leftCollectionElementsIndex >= previousFocusIndex) && (rightCollectionElementsIndex > previousFocusIndex)) {
                // If the previous element is no longer in view, make the new focus index the left element index.
                nextFocusIndex = leftCollectionElementsIndex;
            } else if((leftCollectionElementsIndex < previousFocusIndex) && (rightCollectionElementsIndex <= previousFocusIndex)) {
                // If the previous element is no longer in view, make the new focus index the right element index.
                nextFocusIndex = rightCollectionElementsIndex;
            }

            CollectionElement element = _scrollPosition.getViewableElements().get(nextFocusIndex);

            if(element == null) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to get viewable element at focus index %d when the scroll position changed.", nextFocusIndex);
            }

            CollectionScrollPosition newPosition = new CollectionScrollPosition(leftCollectionElementsIndex, rightCollectionElementsIndex, nextFocusIndex,
                    (element == null) ? null : element.getContentElement().getName(), _scrollPosition.getChunk(), _scrollPosition.getViewableElements());

            // The descriptor names this controller as the caller, so the change handler does not
            // scroll the view back to the position it just reported.
            _context.getScrollPositionManager().setScrollPosition(newPosition, new NavigationController.ScrollDescriptor(this, false), false);
        }
    }

    @Override
    public void onScrollEnd(ScrollView2D.Direction xDirection, ScrollView2D.Direction yDirection) {
    }

    public View getView() {
        return _collectionView;
    }

    public CollectionContext getContext() {
        return _context;
    }

    public void onResume() {
        // Acts only after a real pause, since the flag starts false; the first resume after
        // construction does nothing. It reattaches the reserved-memory handler that onPause
        // removed, and it refreshes offers, the publication and the drawer collection only when a
        // context exists, because those runnables read it.
        if(_isActivityPaused) {
            _isActivityPaused = false;
            _executor.execute(_refreshMeteringInfoRunnable);

            if(_context != null) {
                _executor.execute(_refreshOffersRunnable);
                _executor.execute(_updatePublication);
                _executor.execute(_updateTopLevelCollection);
            }

            _executor.execute(_refreshIntegratorsRunnable);
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
            // Manually invalidate the lifecycle windows on resume.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    public void onPause() {
        // The reserved-memory handler is detached while paused, so memory invalidations do not
        // rebuild windows until onResume. The collection element is persisted in the background,
        // and non-entitlement data is cleared from the entitlement service.
        _isActivityPaused = true;
        _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);

        if(_context != null && _context.getCollectionElement() != null) {
            _context.getCollectionElement().backgroundPersist();
        }

        _entitlementService.clearNonEntitlements();
    }

    public void onDestroy() {
        // Once set, this flag stops updateDisplayIfNecessary from doing anything. The loop walks a
        // copy of the controllers so it can remove entries from the live array as it goes.
        _isActivityDestroyed = true;
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
        _memoryManager.getOutOfMemorySignal().remove(_updateContentLifecycleHandler);

        if(_context != null) {
            _context.onDestroy();
        }

        SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();

        for(int i = 0; i < controllersToDisable.size(); ++i) {
            int index = controllersToDisable.keyAt(i);
            AbstractEntityViewController controllerToDisable = controllersToDisable.get(index);
            controllerToDisable.unloadController();
            _scrollView.removeView(controllerToDisable.getView());
            _collectionElementsControllers.remove(index);
        }

        controllersToDisable.clear();
    }

    /**
     * Fetches or creates the controller for a viewable index. A new controller gets the index as
     * its view id, is sized to _maxDimension, is added to the scroll view and is stored under the
     * index. An existing controller only has its position and download blocking updated;
     * visibleToUser is used only when a controller is created.
     */
    private AbstractEntityViewController getCollectionElementsController(CollectionElement element, int index, int distanceFromCurrentCollectionElements, boolean visibleToUser, boolean preventNewDownloads) {
        AbstractEntityViewController controller = _collectionElementsControllers.get(index);

        if(controller == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Creating collectionElement controller (%d): %s", index, element.getId());
            controller = _controllerFactory.createEntityViewController(_context, element, distanceFromCurrentCollectionElements, visibleToUser, preventNewDownloads);
            controller.getView().setId(index);
            controller.setMaxDimensions(_maxDimension, index);
            _scrollView.addView(controller.getView());
            controller.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);
            _collectionElementsControllers.put(index, controller);
        }
        else {
            controller.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);
            controller.setPreventNewDownloads(preventNewDownloads);
        }

        return controller;
    }

    private void scrollToCurrentPosition(boolean animate) {
        int width = _maxDimension.width;
        // The page's x position is the focus index times the page width. For example, focus 2 with
        // a width of 1080 scrolls to 2160.
        _scrollView.scrollToScaledPosition((_scrollPosition.getFocusIndex() * width), 0, animate, true);
    }

    /**
     * Synchronized, and it moves the removed-signal subscription to the new operation. It
     * dispatches once right away, so an operation that has already finished is handled at once.
     * The splash is updated with the new operation on the UI thread. Passing null only detaches
     * the current operation.
     */
    private synchronized void setPendingOperation(final Operation pendingOperation) {
        if(_pendingOperation != null) {
            _pendingOperation.getRemovedSignal().remove(_pendingOperationRemovedHandler);
        }

        _pendingOperation = pendingOperation;

        if(_pendingOperation != null) {
            _pendingOperation.getRemovedSignal().add(_pendingOperationRemovedHandler);
            _pendingOperationRemovedHandler.onDispatch(_pendingOperation);

            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _splashScreenView.setOperation(pendingOperation, null);
                }
            });
        }
    }

    private boolean updateDisplayIfNecessary() {
        // Uses no old position and forceUpdate true, so only the next-page prefetch check applies.
        return updateDisplayIfNecessary(null, _scrollPosition, true);
    }

    /**
     * Returns true while setup is still under way: the application-level fetch has not completed,
     * the initial controller runnable is queued or pending, or a model object is missing. The
     * constructor hides the splash only when this returns false.
     */
    private boolean updateDisplayIfNecessary(CollectionScrollPosition oldPosition, CollectionScrollPosition newPosition, boolean forceUpdate) {
        boolean isDoingWork = false;

        if(!_isActivityDestroyed) {
            if(_needsMeteringInfoRefresh.getAndSet(false)) {
                _executor.execute(_refreshMeteringInfoRunnable);
            }

            if(_needsIntegratorsRefresh.getAndSet(false)) {
                _executor.execute(_refreshIntegratorsRunnable);
            }

            if(_needsRestorePurchases.getAndSet(false)) {
                _executor.execute(_restorePurchasesRunnable);
            }

            if(_needsPublicationUpdate.getAndSet(false)) {
                _executor.execute(_updatePublication);
            }

            // While the process-wide fetch has not completed, nothing below runs. Only the first
            // controller that reaches this point queues the fetch.
            if(!_hasInitialApplicationRunnableCompleted) {
                if(!_hasInitialApplicationRunnableBeenRequested) {
                    _hasInitialApplicationRunnableBeenRequested = true;
                    _executor.execute(_initialApplicationLevelRunnable);
                }

                isDoingWork = true;
            }
            else {
                if(_needsInitialControllerRunnable.getAndSet(false)) {
                    _isInitialControllerRunnablePending = true;
                    _executor.execute(_initialControllerRunnable);
                    isDoingWork = true;
                }
                else if(_isInitialControllerRunnablePending) {
                    isDoingWork = true;
                }
                else {
                    synchronized (this) {
                        // If any model object is still missing, the error is logged and the method
                        // returns true early, which keeps the splash visible and skips the
                        // remaining setup.
                        if ((_collectionElement == null) || (_publication == null) || (_drawerCollectionElement == null)) {
                            DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "Failed to set a model object somewhere: %s, %s, %s", _collectionElement, _publication, _drawerCollectionElement);
                            return true;
                        }
                    }

                    if(_context == null) {
                        synchronized (this) {
                            if (_collectionElement.getContentElement() == null) {
                                throw new IllegalStateException("Cannot initialize context without a collection");
                            }

                            _context = _controllerFactory.createCollectionContext(_activity, _hudViewController, _collectionElement, _publication, _drawerCollectionElement, _fragment, _applicationDownloadManager);
                            _activity.setCollectionContext(_context);

                            if (_loadAtStatus == LoadAtStatus.SUCCESS) {
                                String fragment = _loadAt.getFragment();

                                if (fragment != null && !fragment.equals("0")) {
                                    String navToURI = "navto://article/" + _loadAt.getEntityName() + "#" + _loadAt.getFragment();
                                    _context.getNavigationController().handleNavToUri(Uri.parse(navToURI));
                                }
                            }
                        }

                        // The handler is attached before the current position is read, so changes
                        // made after this point are not missed.
                        _context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);

                        _scrollPosition = _context.getScrollPositionManager().getScrollPosition();
                        newPosition = _scrollPosition;

                        _hudViewController.setCollectionContext(_context);

                        // The progress bar follows whichever operation the download manager
                        // reports as the current focus operation.
                        if(_context.getCollectionDownloadManager() != null) {
                            _context.getCollectionDownloadManager().setFocusOperationChangedListener(new CollectionDownloadManager.FocusOperationChangedListener() {

                                @Override
                                public void onFocusOperationChanged(Operation<OperationProgress> operation) {
                                    _progressBar.setOperation(operation);
                                }
                            });
                        }
                    }

                    // Offers are checked only here, after the context exists, because the offers
                    // runnable reads the context's collection.
                    if(_needsOffersRefresh.getAndSet(false)) {
                        _executor.execute(_refreshOffersRunnable);
                    }

                    // NOTE: Only hook up the scroll view after the context has been loaded, so its values can be set to match it right away.
                    if ((_scrollView == null) && (_maxDimension != null) && (_hasActivityTransitionCompleted)) {
                        _context.setTargetDimension(_maxDimension);
                        _scrollView = _viewFactory.createScrollView(_context.getActivity());
                        _scrollView.addScrollListener(this);
                        _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
                        _scrollView.setScalingEnabled(false);
                        _scrollView.setDoubletapEnabled(false);
                        _collectionView.addView(_scrollView, 0);
                        _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);

                        layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height, _scrollPosition.getViewableElements());
                        scrollToCurrentPosition(false);

                        // Recalculate the lifecycle windows now that the scroll view exists.
                        _memoryManager.onLifecycleWindowsInvalidated();

                        List<CollectionElement> elements = _scrollPosition.getViewableElements();
                        CollectionElement primaryElement = null;

                        // Guards against a focus index past the end of the list. If there is no
                        // primary element or collection, horizontal navigation keeps its current
                        // setting.
                        if(elements.size() > _scrollPosition.getFocusIndex()) {
                            primaryElement = elements.get(_scrollPosition.getFocusIndex());
                        }

                        if(primaryElement != null) {
                            Collection collection = primaryElement.getCollection();

                            if(collection != null) {
                                _isHorizontalNavigationEnabled = collection.isHorizontalNavigationEnabled();
                                _scrollView.setHorizontalNavigationEnabled(_isHorizontalNavigationEnabled);
                            }
                        }
                    }
                    else if((_priorMaxDimension != null) && ((_maxDimension.width != _priorMaxDimension.width) || (_maxDimension.height != _priorMaxDimension.height))) {
                        // Immediately account for new dimensions if the window is resized.
                        layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height, _scrollPosition.getViewableElements());
                    }

                    // Prefetch while the chunk is incomplete. With a page size of 10 the threshold
                    // is 6. If 20 elements are viewable and the focus moves forward to 14, then 14
                    // + 6 reaches 20 and the next page loads. If the focus moves back to 5, then 5
                    // - 6 is below 0 and the previous page loads. A forced update checks only the
                    // next direction.
                    if (!newPosition.getChunk().isComplete()) {

                        // handle next or previous elements according to focus element index
                        int pagePrefetchThreshold = newPosition.getChunk().pageSize() / 2 + 1; // pre-fetch next or previous page if focus element is on the middle of the page
                        int oldFocusIndex = 0;

                        if (oldPosition != null) {
                            oldFocusIndex = oldPosition.getFocusIndex();
                        }

                        // NOTE load more operation enqueue process. If there is any previous load more operation is in progress, we need to ignore the new load more operation request.
                        if ((!_isLoadingMoreElementsNext) && (forceUpdate || (newPosition.getFocusIndex() > oldFocusIndex))) {
                            // check for elements near the right side of the scroll view
                            boolean isLoadMoreThresholdReached = (newPosition.getFocusIndex() + pagePrefetchThreshold >= newPosition.getViewableElements().size());
                            // if within threshold, load more right elements
                            if (isLoadMoreThresholdReached) {
                                _isLoadingMoreElementsNext = true;
                                _executor.execute(_loadMoreElementsNext);
                            }
                        } else if ((!_isLoadingMoreElementsPrevious) && (newPosition.getFocusIndex() < oldFocusIndex)) {
                            if (newPosition.getFocusIndex() - pagePrefetchThreshold < 0) {
                                _isLoadingMoreElementsPrevious = true;
                                _executor.execute(_loadMoreElementsPrevious);
                            }
                        }
                    }
                }
            }
        }

        return isDoingWork;
    }

    /**
     * Returns false when a shell refresh does not complete or anything throws, so the caller
     * restores its flag and retries later. After a completed refresh, a top-level element becomes
     * the drawer. For an element that is not a shell, the drawer is set only if it is missing and
     * the element is top-level. The element is copied under the lock so this background thread
     * works with a stable reference.
     */
    private boolean refreshCollection() {
        boolean isRefreshed = true;
        try {
            CollectionElement collectionElement;
            synchronized (this) {
                collectionElement = _collectionElement;
            }
            Collection collection = (Collection) collectionElement.getContentElement();

            if (collection.isShell()) {
                EntityRefreshOperation op = collection.refresh();
                setPendingOperation(op);
                op.waitForCompletion();

                if (op.getState().equals(OperationState.COMPLETED)) {

                    if (collectionElement.isTopLevelCollection()) {
                        collection = (Collection) collectionElement.getContentElement(); // get latest collection after shell refresh
                        synchronized (this) {
                            _drawerCollectionElement = collectionElement;
                        }
                    }
                } else {
                    isRefreshed = false;
                }
            } else {

                CollectionElement drawerCollectionElement;

                synchronized (this) {
                    drawerCollectionElement = _drawerCollectionElement;
                }

                if (drawerCollectionElement == null && collectionElement.isTopLevelCollection()) {
                    synchronized (this) {
                        _drawerCollectionElement = collectionElement;
                    }
                }
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Collection");
            isRefreshed = false;
        }

        return isRefreshed;
    }

    /**
     * Always reloads the application publication first. A shell publication is refreshed and
     * waited on, then read again, and the refresh counts as successful only if the operation
     * completed and top-level content exists. On success, both the collection element and the
     * drawer are set to that top-level content.
     */
    private boolean refreshPublication() {
        boolean isRefreshed;
        try {
            CollectionElement collectionElement;

            synchronized (this) {
                _publication = MainApplication.getPublication();
            }
            if (_publication.getCurrent().isShell()) {
                EntityRefreshOperation op = _publication.getCurrent().refresh();
                setPendingOperation(op);
                op.waitForCompletion();

                // Re-read the publication after the refresh.
                synchronized (this) {
                    _publication = MainApplication.getPublication();
                }

                if (op.getState().equals(OperationState.COMPLETED) && _publication.getCurrent().getTopLevelContent() != null) {
                    collectionElement = _publication.getCurrent().getTopLevelContent();
                    Collection collection = (Collection) collectionElement.getContentElement();
                    synchronized (this) {
                        _collectionElement = collectionElement;
                        _drawerCollectionElement = collectionElement;
                    }
                    isRefreshed = true;
                } else {
                    isRefreshed = false;
                }
            } else {
                collectionElement = _publication.getCurrent().getTopLevelContent();
                synchronized (this) {
                    _collectionElement = collectionElement;
                    _drawerCollectionElement = collectionElement;
                }
                isRefreshed = true;
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Publication");
            isRefreshed = false;
        }

        return isRefreshed;
    }

    private boolean handleLoadAt(LoadAt loadAt) {
        LoadAtStatus status = doLoadAt(loadAt);

        // A find-element lookup that returns NOT_FOUND is retried as a get-entity load, but only
        // when the publication provides a get-entity href.
        if ((LoadAtStatus.NOT_FOUND == status)
                && (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAt.getType())
                && (_publication.getCurrent().getGetEntityHref() != null)) {

            // A collection descriptor will cause us to be sideloaded.
            CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
            // The new sideloaded collection uses one random UUID string as its self href, entity
            // id and name. The element built from it becomes the current collection element before
            // the retry.
            collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
            collectionDescriptor.selfHref = UUID.randomUUID().toString();
            collectionDescriptor.entityId = collectionDescriptor.selfHref;
            collectionDescriptor.name = collectionDescriptor.selfHref;
            collectionDescriptor.isSideloaded = true;
            Collection collection = _entityFactory.getOrCreateCollection(collectionDescriptor);

            // Then adjust the collection elements and loadAt accordingly.
            CollectionElement collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);

            synchronized (this) {
                _collectionElement = collectionElement;
            }

            // The retry keeps the entity type, name and fragment of the original request, and
            // replaces _loadAt so later fragment navigation reads the retried request.
            _loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_GET_ENTITY, -1, loadAt.getEntityType(), loadAt.getEntityName(), loadAt.getFragment(), null, null, null, null);
            status = doLoadAt(_loadAt);
        }

        _loadAtStatus = status;

        if (LoadAtStatus.SUCCESS == _loadAtStatus) {
            // Need to store the string that contains the loadAt entityName into the collection element's scroll position
            synchronized (this) {
                // On success, the collection element is given a scroll position naming the
                // requested entity, with this controller as the caller.
                _collectionElement.setScrollPosition(new CollectionScrollPosition(loadAt.getEntityName()), new NavigationController.ScrollDescriptor(this, false), false);
            }
        }

        boolean isLoaded;
        // Only READY and SUCCESS count as loaded. PENDING, NOT_FOUND and FAILED make
        // _initialControllerRunnable restore its flag and try again later.
        switch (status) {
            case READY:
            case SUCCESS:
                isLoaded = true;
                break;
            default:
                isLoaded = false;
        }
        return isLoaded;
    }


    private LoadAtStatus doLoadAt(LoadAt loadAt) {
        CollectionElement collectionElement;

        synchronized (this) {
            collectionElement = _collectionElement;
        }
        // The load operation becomes the pending operation, so the splash shows it while this
        // thread blocks on it.
        Collection collection = (Collection) collectionElement.getContentElement();
        CollectionLoadElementsOperation op = collection.loadAtAsync(collection, loadAt);
        setPendingOperation(op);

        try {
            op.waitForCompletion();
        } catch (Exception e) {
            // ignore exception here since we check for failure directly on the operation below.
        }

        LoadAtStatus status;

        // Maps the operation's outcome to a status: COMPLETED gives SUCCESS, a
        // DistributionException with response code 404 gives NOT_FOUND, and anything else gives
        // FAILED.
        if (op.getState() == OperationState.COMPLETED) {
            status = LoadAtStatus.SUCCESS;
        } else {
            Throwable throwable = op.getThrowable();
            if ((throwable instanceof DistributionException) && (404 == ((DistributionException) throwable).getResponseCode())) {
                status = LoadAtStatus.NOT_FOUND;
            } else {
                status = LoadAtStatus.FAILED;
            }
        }

        return status;
    }

    /**
     * READY is the initial value and PENDING is set while a remote loadAt runs. SUCCESS is the
     * only status that allows fragment navigation when the context is built, and READY and SUCCESS
     * are the two that handleLoadAt treats as loaded.
     */
    private enum LoadAtStatus {
        READY,
        PENDING,
        SUCCESS,
        NOT_FOUND,
        FAILED,
    }
}
