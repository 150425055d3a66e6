/*
 * Drives the browse page for one collection element. It shows the element's Collection, refreshes
 * it while it is still a shell, and builds a card adapter once the card matrix is ready.
 * Background threads do the blocking work (shell refresh, version checks, waiting for the first
 * layout), and view work is posted to the main thread. The shared flags `_needsCollectionUpdate`
 * and `_updateRunning` make repeated requests collapse into one pending run. Focus, fragment
 * resume/pause and distance changes decide when analytics fire and when update checks run. Signal
 * handlers added in the constructor are removed in unloadController, which must be called to
 * detach the controller.
 */
package pl.evdedex.metro.collectionview.controller;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.analytics.ArticleEvents;
import pl.evdedex.metro.analytics.BannerEvents;
import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.browseview.BrowseViewLayoutManager;
import pl.evdedex.metro.browseview.CardAdapter;
import pl.evdedex.metro.browseview.view.BrowseView;
import pl.evdedex.metro.browseview.view.CardView;
import pl.evdedex.metro.browseview.view.UpdatePill;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.view.EntityView;
import pl.evdedex.metro.collectionview.view.SplashScreenView;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.content.delegates.IContentLifecycle;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.glide.DpsGlideUrl;
import pl.evdedex.metro.model.CardMatrix;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.Layout;
import pl.evdedex.metro.model.enums.Orientation;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationState;
import pl.evdedex.metro.operation.exceptions.OperationException;
import pl.evdedex.metro.operation.purge.PurgeManager;
import pl.evdedex.metro.operation.refresh.EntityRefreshOperation;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.CalledFromWrongThreadException;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.ViewFactory;

public class BrowseViewController extends AbstractEntityViewController {

  /*
      Dependencies
   */
  private final SettingsService _settingsService;
  private final NetworkUtils _networkUtils;
  private final CollectionEvents _collectionEvents;
  private final ArticleEvents _articleEvents;
  private final BannerEvents _bannerEvents;
  private final BackgroundExecutor _executor;
  private final OperationFactory _operationFactory;
  private final PurgeManager _purgeManager;

  /**
   * Element whose content element is the Collection shown; its unversioned reference signals
   * version changes that drive updates.
   */
  private final CollectionElement _collectionElement;

  /**
   * Current Collection, replaced only through swapCollection, which also moves this controller's
   * purge blocker to it.
   */
  private Collection _collection;
  /**
   * Last matrix given to an adapter; cardMatrixReady compares by identity so the same matrix never
   * rebuilds the adapter.
   */
  private CardMatrix _cardMatrix = null;

  // Whenever a new boat load of CardViews gets added - we need to let them finish loading their first thumbnail
  private List<CardView> _pendingCardViewThumbnails = null;
  /**
   * Records that a matrix arrived while downloads were prevented, so setPreventNewDownloads can
   * replay it later; volatile so writes are seen across threads.
   */
  private volatile boolean _needsToSetMatrix = false;

  /**
   * Margins already added to the browse view's layout params, kept so setMaxDimensions can apply
   * only the difference.
   */
  private int _topMargin = 0;
  private int _bottomMargin = 0;
  private int _rightMargin = 0;

  /**
   * Starts true so the first update run does work. Consumers clear it with getAndSet, and paths
   * that cannot finish an update set it again so a later trigger retries.
   */
  private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(true);


  /**
   * Zero means this element is the focused one; fragment handlers and
   * setDistanceFromFocusCollectionElement test this before focusing or unfocusing.
   */
  private int _distanceFromFocusElement;


  /*
     Views - initialized in constructor
   */
  private final EntityView _containerView;
  private final BrowseView _browseView;
  private final ImageView _backgroundImage;
  private final BrowseViewLayoutManager _layoutManager;

  /*
    Signal Handlers
 */
  private final Signal.Handler<Void> _fragmentResumedHandler;
  /**
   * Kept as fields so unloadController can remove the same handler instances it added.
   */
  private final Signal.Handler<Void> _fragmentPausedHandler;

  public BrowseViewController(CollectionContext context,
                              CollectionElement collectionElement,
                              int distanceFromFocusElement,
                              boolean visibleToUser,
                              boolean preventNewDownloads,
                              ThreadUtils threadUtils,
                              BackgroundExecutor executor,
                              SettingsService settingsService,
                              DeviceUtils deviceUtils,
                              ViewFactory viewFactory,
                              NetworkUtils networkUtils,
                              CollectionEvents collectionEvents,
                              ArticleEvents articleEvents,
                              BannerEvents bannerEvents,
                              SignalFactory signalFactory,
                              OperationFactory operationFactory,
                              PurgeManager purgeManager
  ) {

    super(context,
          collectionElement,
          null,
          distanceFromFocusElement,
          preventNewDownloads,
          viewFactory,
          executor,
          threadUtils,
          deviceUtils,
          signalFactory
    );


    /*
      Injected constructor params
     */
    _settingsService = settingsService;
    _networkUtils = networkUtils;
    _collectionEvents = collectionEvents;
    _articleEvents = articleEvents;
    _bannerEvents = bannerEvents;
    _executor = executor;
    _operationFactory = operationFactory;
    _purgeManager = purgeManager;

    _collectionElement = collectionElement;
    // Field initializers run after the super constructor returns, so
    // `_collectionCanUpdateChangeHandler` is already set here. Registering before update(false)
    // below lets the handler see changes that call produces.
    _collectionElement.getUnversionedReference().getChangedSignal().add(_collectionCanUpdateChangeHandler);
    _distanceFromFocusElement = distanceFromFocusElement;


    /*
      Setup View
     */
    _containerView = viewFactory.createBrowseView(context.getActivity());
    _browseView = (BrowseView) _containerView.findViewById(R.id.browseview);
    _backgroundImage = (ImageView) _containerView.findViewById(R.id.browseview_background);
    // The layout manager receives this controller as a collaborator alongside the analytics and
    // threading dependencies.
    _layoutManager = new BrowseViewLayoutManager(_threadUtils, executor, _networkUtils, _collectionEvents, _articleEvents, _bannerEvents, this);
    _browseView.setLayoutManager(_layoutManager);

    /*
       Setup SignalHandlers
     */
    _fragmentResumedHandler = new Signal.Handler<Void>() {
      @Override
      public void onDispatch(Void data) {
        // Only the focused element reacts to the fragment resuming; neighbours stay unfocused.
        if (_distanceFromFocusElement == 0) {
          onFocusFromTopActivity();
        }
      }
    };
    _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);

    _fragmentPausedHandler = new Signal.Handler<Void>() {
      @Override
      public void onDispatch(Void data) {
        if (_distanceFromFocusElement == 0) {
          onUnfocus();
        }
      }
    };
    _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);

    // Top-level elements also listen to publication and drawer-collection changes;
    // unloadController removes these under the same condition.
    if (_context.isTopLevelElement()) {
      _context.getPublication().getChangedSignal().add(_publicationCanUpdateChangeHandler);
      _context.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().add(_tlcCanUpdateChangeHandler);
    }

    /*
       Initiate a version update on the unversioned reference, so that an available update is detected as soon as possible.
     */
    _collectionElement.getUnversionedReference().update(false);

    /*
       Swap in the Collection currently set on our collectionElement - at this point it may be either a shell or a
       distilled Collection.
     */
    ContentElement element = _collectionElement.getContentElement();
    // The cast assumes the content element is a Collection. Passing true schedules the update
    // runnable whenever the Collection differs from the initial null.
    swapCollection((Collection) element, true);


    /*
      Focus or unfocus depending on the distance from the focus element.
     */
    if (_distanceFromFocusElement == 0) {
      onFocusFromBottomActivity();
    }
    else {
      onUnfocus();
    }
  }

  // Swap in the new Collection, and if we need to trigger an update, do so.
  // If swapCollection returns false you should handle updating the pill and checking for update on your own.
  private boolean swapCollection(Collection newCollection, boolean triggerUpdate) {
    boolean changed = false;
    // Identity check: swapping in the same instance does nothing and returns false, leaving pill
    // and update handling to the caller.
    if (newCollection != _collection) {

      if (newCollection != null) {
        // If we are unpinning the current Collection and loading a
        // new one, we need an extra purge blocker on the new collection
        // because the purge might fire when attempting to unpin the old
        // one, before we have registered our extra purge blocker.
        _purgeManager.registerPurgeBlocker(newCollection, this, false);
      }

      // If we have a Collection that is pinned/updating/etc,
      // then assume the CollectionElement is about to switch
      // to the new Collection. Set the new Collection to pin,
      // clear the old Collection to pin, or update it.
      if (_collection != null
          && newCollection != null
          && !_collection.isPinStateSet(Collection.PinState.NONE)) {
        Operation op;

        // When the new Collection allows downloads, the old pin state is carried over to it;
        // otherwise the old Collection is unpinned.
        if (newCollection.getAllowDownload()) {
          op = _operationFactory.createUpdatePinnedCollectionOperation(_collectionElement, newCollection, _collection);
        }
        else {
          op = _operationFactory.createUnpinCollectionOperation(_collection);
        }

        try {
          op.start();
        } catch (Operation.DoubleStartException e) {
          // We just built the op, shouldn't be possible
          DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
        }
      }

      // The old Collection's blocker is released only after the new one is registered, per the
      // ordering described above.
      if (_collection != null) {
        _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
      }

      _collection = newCollection;

      // The posted runnable reads `_collection` when it runs, not `newCollection`, so if another
      // swap happens first it shows the later Collection.
      _threadUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (!_collection.isDistilled()) {
            showSplashScreen(false);
          }
          setContentElement(_collection);
        }
      });

      // Wait for the RecyclerView to finish its first layout pass, and then
      // remove the splash screen.
      _executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            // Blocks this executor thread until the browse view's first layout pass counts the
            // latch down.
            _browseView.getReadyLatch().await();
          } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Interrupted while waiting for readyLatch");
          }
          DpsLog.i(DpsLogCategory.PERFORMANCE, "BrowseView loaded for: %s", DpsLog.getName(_collection));
          // Called after the latch wait so the pill reflects the Collection now laid out.
          updateUpdatePill();
          _context.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
            }
          });
        }
      });

      // The flag is set before scheduling so the runnable's getAndSet finds work; a request that
      // is already queued absorbs this one.
      if (triggerUpdate) {
        _needsCollectionUpdate.set(true);
        _backgroundExecutor.execute(_updateCollectionRunnable);
      }

      changed = true;
    }
    return changed;
  }

  @Override
  protected boolean needsUpdatePill() {
    // The pill also shows when the collection element itself reports an available update.
    return super.needsUpdatePill() || _collectionElement.canUpdate();
  }

  @Override
  public void onUpdatePillTapped(UpdatePill pill) {
    // Forces the reference update, then re-arms the flag so the scheduled runnable actually calls
    // updateCollection.
    _collectionElement.getUnversionedReference().update(true);
    _needsCollectionUpdate.set(true);
    super.onUpdatePillTapped(pill);
    _executor.execute(_updateCollectionRunnable);
  }

  @Override
  public EntityView getView() {
    return _containerView;
  }


  /**
   * Does nothing for a browse view; lifecycle states are not forwarded to any content.
   */
  @Override
  void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
  }

  @Override
  boolean hasFinishedDownloading() {
    // A null list means the first layout pass has not been scanned yet, so this reports false. It
    // becomes true once every tracked thumbnail is done, or at once when the matrix is empty.
    return (_pendingCardViewThumbnails != null && _pendingCardViewThumbnails.isEmpty());
  }

  @Override
  void setPreventNewDownloads(boolean preventNewDownloads) {
    // Captured before super overwrites `_preventNewDownloads`, so the transition can be detected.
    boolean previousPreventNewDownloads = _preventNewDownloads;

    super.setPreventNewDownloads(preventNewDownloads);
    // Replays a deferred matrix only on a true-to-false transition. For example, prevent=true
    // defers the matrix and sets the flag; a later call with false clears the flag and runs the
    // matrix runnable once.
    if (_needsToSetMatrix && previousPreventNewDownloads && !preventNewDownloads) {
      _needsToSetMatrix = false;
      _cardMatrixReadyRunnable.run();
    }
  }

  private final Runnable _updateCollectionRunnable = new Runnable() {
    @Override
    public void run() {
      // `this` here is the Runnable, so concurrent runs of this runnable are serialized; getAndSet
      // lets only one of them call updateCollection per request.
      synchronized (this) {
        if (_needsCollectionUpdate.getAndSet(false)) {
          updateCollection(true);
        }
      }
    }
  };

  private final Runnable _cardMatrixReadyRunnable = new Runnable() {
    @Override
    public void run() {
      // While downloads are prevented, no adapter is built; the request is parked in
      // `_needsToSetMatrix` for setPreventNewDownloads.
      if (_preventNewDownloads) {
        _needsToSetMatrix = true;
      }
      else {
        cardMatrixReady(_collection.getMatrix());
      }
    }
  };

  /**
   * Set after a successful shell refresh so the next non-swapping pass skips one redundant
   * checkForUpdate.
   */
  private AtomicBoolean _justRefreshedCollection = new AtomicBoolean(false);

  // Blocking method - must be called from a background thread
  private void updateCollection(boolean triggerUpdate) {
    // Throws on the main thread, because the shell refresh below waits for completion.
    if (_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("This is a blocking method. Call from the background.");
    }

    if (_collection != null) {
      // A shell must be refreshed into a full Collection before its matrix can be used.
      if (_collection.isShell()) {
        // Refresh the shell Collection first
        final EntityRefreshOperation op = _collection.refresh();
        try {
          _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Hands the refresh operation to the splash screen on the main thread.
              getSplashScreenView().setOperation(op, null);
            }
          });
          op.waitForCompletion();
        } catch (OperationException e) {
          // We just built the op, shouldn't be possible
          DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected operation exception");
        } catch (InterruptedException e) {
          DpsLog.e(DpsLogCategory.OPERATIONS, e, "Collection refresh was interrupted");
        }

        // Any state other than COMPLETED (including after an interrupt) re-arms the flag and
        // returns before swapping, so a later trigger retries.
        if (!op.getState().equals(OperationState.COMPLETED)) {
          _needsCollectionUpdate.set(true);
          return;
        }
        _justRefreshedCollection.set(true);
      }

      // After a refresh the element may hold a new Collection instance, which swapCollection takes
      // over. If it is still the same instance, the pill is refreshed here instead. The version
      // check is skipped once right after a refresh, and getAndSet clears that marker.
      if (!swapCollection((Collection) _collectionElement.getContentElement(), triggerUpdate)) {
        updateUpdatePill();
        if (triggerUpdate && !_justRefreshedCollection.getAndSet(false)) {
          _collectionElement.getUnversionedReference().checkForUpdate();
        }
        // make sure the card matrix gets set at least once
        _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
      }
    }
    else {
      // With no Collection yet, the request stays pending for the next trigger.
      _needsCollectionUpdate.set(true);
    }
  }

  private void cardMatrixReady(CardMatrix matrix) {

    // Throws off the main thread, because the adapter and the views are touched below.
    if (!_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
    }

    // Bail if this matrix has already been set
    if (matrix != null && matrix != _cardMatrix) {
      _cardMatrix = matrix;

      DpsLog.d(DpsLogCategory.ACTIVITY, "CardMatrix is ready. Setting up BrowseView for Collection %s@%s", _collection.getClass().getSimpleName(), Integer.toHexString(_collection.hashCode()));

      // A new adapter is built for each distinct matrix.
      CardAdapter cardAdapter = new CardAdapter(matrix, _context, _collectionElement, _collection, _threadUtils);

      _browseView.setAdapter(cardAdapter);

      // If the Collection is empty, then we never have to wait for cardViews to become thumbsDone -
      // so we can finish immediately.
      if (_cardMatrix.getCount() == 0) {
        // An empty non-null list makes hasFinishedDownloading true. It also makes
        // onLayoutManagerLayoutChildrenFinished skip its scan, since that scan only runs while the
        // list is null.
        _pendingCardViewThumbnails = new ArrayList<>();
        checkIfDoneDownloadingInitialCardViews();
      }

      final Layout layout = _collection.getLayout();

      // Set the browseView background.
      _containerView.setBackgroundColor(layout.getBackgroundColor());

      // The background colour is always applied; an image is loaded only when the layout asks for
      // one and the Collection has a background href.
      if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
        try {
          // Requests a background sized to `_maxDimension`, so setMaxDimensions must have run
          // first.
          final String downSampledUrl = _settingsService.createDeliveryUrl(_collection.getId(),
              _collection.getDynamicBackgroundHref().getHrefForSize(_maxDimension.width, _maxDimension.height));
          DpsLog.d(DpsLogCategory.DOWNSAMPLING, "background size %s x %s url: %s", _maxDimension.width, _maxDimension.height, downSampledUrl);

          // Load a low res version of the collection thumbnail as the original image
          final String defaultUrl = _settingsService.createDeliveryUrl(_collection.getId(),
              _collection.getDynamicThumbnailHref().getDefaultHref());

          // If the background image and the collection thumbnail are going to be the same, we don't want to load it twice
          final String originalUrl;
          // When the thumbnail URL equals the sized URL, no separate original URL is passed, so
          // only one URL is given to the loader.
          if (defaultUrl.equals(downSampledUrl)) {
            originalUrl = null;
          }
          else {
            originalUrl = defaultUrl;
          }

          // Load the background image with Glide
          _backgroundImage.setVisibility(View.VISIBLE);
          _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Activity activity = _context.getActivity();
              // Glide refuses to start a load for a destroyed activity, so the load is skipped
              // when the activity is already gone.
              if (!activity.isDestroyed()) {
                Glide.with(activity).load(new DpsGlideUrl(_collectionElement.getContentElement(), downSampledUrl, originalUrl))
                    .centerCrop()
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(_backgroundImage);
              }
            }
          });
        } catch (IOException e) {
          // createDeliveryUrl failures leave only the background colour and do not stop the matrix
          // setup.
          DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load background url");
        }
      }

    }
  }

  @Override
  public void setMaxDimensions(Dimension maxDimensions, int entityIndex) {
    // The top inset always covers the status bar plus the action bar.
    int topMargin = _deviceUtils.getStatusBarHeight() + _deviceUtils.getActionBarHeight(_context.getActivity());
    int bottomMargin = 0;
    int rightMargin = 0;

    // On portraits and all tablets the navigation bar sits at the bottom; on landscape phones it
    // sits on the right. Talkback zeroes either inset.
    if (Orientation.PORTRAIT == _deviceUtils.getCurrentOrientation() || _deviceUtils.isTablet()) {
      // Portrait or tablet: the soft navigation bar is at the bottom,
      // unless Talkback is enabled.
      if (_deviceUtils.isTalkbackEnabled()) {
        bottomMargin = 0;
      }
      else {
        bottomMargin = _deviceUtils.getSoftNavigationBarHeight();
      }
    }
    else {
      // Landscape phone: the soft navigation bar is on the right side,
      // unless Talkback is enabled.
      if (_deviceUtils.isTalkbackEnabled()) {
        rightMargin = 0;
      }
      else {
        rightMargin = _deviceUtils.getSoftNavigationBarHeight();
      }
    }

    // Applies only deltas so other margins on the params survive. For example, a top of 0 then 80
    // adds 80; a later 96 adds 16.
    if (topMargin != _topMargin || bottomMargin != _bottomMargin || rightMargin != _rightMargin) {
      FrameLayout.LayoutParams browseParams = (FrameLayout.LayoutParams) _browseView.getLayoutParams();
      browseParams.topMargin += (topMargin - _topMargin);
      browseParams.bottomMargin += (bottomMargin - _bottomMargin);
      browseParams.rightMargin += (rightMargin - _rightMargin);
      _topMargin = topMargin;
      _bottomMargin = bottomMargin;
      _rightMargin = rightMargin;
    }

    // Resizes and repositions the container only when dimensions change. The left margin places
    // the entity horizontally, e.g. width 1080 at index 2 gives a left margin of 2160.
    if (_maxDimension == null || !_maxDimension.equals(maxDimensions)) {
      _maxDimension = maxDimensions;
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_maxDimension.width, _maxDimension.height);
      params.leftMargin = _maxDimension.width * entityIndex;

      View view = getView();
      view.setLayoutParams(params);
    }
  }

  @Override
  void setDistanceFromFocusCollectionElement(int distance, boolean visibleToUser) {
    super.setDistanceFromFocusCollectionElement(distance, visibleToUser);

    boolean needsUpdate = false;
    // If we are on the current activity, focus this element when it becomes
    // the focus element, and unfocus it when it stops being the focus element
    if (_context.getActivity() == MainApplication.getCurrentActivity() && (_distanceFromFocusElement != distance) && (distance == 0)) {
      needsUpdate = true;
      onFocusFromLateralStackNavigation();
    }
    else if (_context.getActivity() == MainApplication.getCurrentActivity() && (_distanceFromFocusElement != distance) && (_distanceFromFocusElement == 0)) {
      onUnfocus();
    }
    _distanceFromFocusElement = distance;
    if (needsUpdate) {
      // Scheduled after the field update, so the focused state is already recorded.
      _executor.execute(_checkForCollectionUpdateRunnable);
    }

    // Any update left pending by an earlier failed or skipped pass is retried on each distance
    // change.
    if (_needsCollectionUpdate.get()) {
      _executor.execute(_updateCollectionRunnable);
    }
  }

  @Override
  public void unloadController() {
    // Removes each handler the constructor added, mirroring the top-level condition, then releases
    // the purge blocker on the current Collection.
    super.unloadController();
    _collectionElement.getUnversionedReference().getChangedSignal().remove(_collectionCanUpdateChangeHandler);
    _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
    _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
    if (_context.isTopLevelElement()) {
      _context.getPublication().getChangedSignal().remove(_publicationCanUpdateChangeHandler);
      _context.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().remove(_tlcCanUpdateChangeHandler);
    }
    if (_collection != null) {
      _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
    }
  }


  /**
   * True while a version check is scheduled or running; it prevents overlapping checks from
   * repeated focus events.
   */
  private AtomicBoolean _updateRunning = new AtomicBoolean(false);
  private final Runnable _checkForCollectionUpdateRunnable = new Runnable() {
    @Override
    public void run() {
      synchronized (this) {
        if (!_updateRunning.getAndSet(true)) {
          // Shells and a null Collection are not checked; the flag is cleared at once so later
          // focus events can try again.
          if (_collection != null && !_collection.isShell()) {
            // The blocking wait runs as a separate task, so this runnable releases its lock
            // quickly; the finally block always clears `_updateRunning`.
            _executor.execute(new Runnable() {
              @Override
              public void run() {
                try {
                  _collectionElement.getUnversionedReference().checkForUpdate().waitForCompletion();
                } catch (InterruptedException e) {
                  DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
                } catch (OperationException e) {
                  DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                } finally {
                  _updateRunning.set(false);
                }
              }
            });
          }
          else {
            _updateRunning.set(false);
          }
        }
      }
    }
  };

  /*
   * LIFE CYCLE STUFF
   */
  private void onFocusFromBottomActivity() {
    // Used only by the constructor, which has already asked the reference to update and passed
    // triggerUpdate to swapCollection.
    onFocus();
  }

  private void onFocusFromTopActivity() {
    onFocus();
    _executor.execute(_checkForCollectionUpdateRunnable);
  }

  private void onFocusFromLateralStackNavigation() {
    onFocus();
    _executor.execute(_checkForCollectionUpdateRunnable);
  }


  private void onFocus() {
    // Analytics run on the executor; the view and layout manager are flagged on the caller's
    // thread.
    _executor.execute(_onFocusRunnable);
    _browseView.setIsOnFocus(true);
    ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onFocus();
  }

  private void onUnfocus() {
    _browseView.setIsOnFocus(false);
    ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onUnfocus();
  }


  private final Runnable _onFocusRunnable = new Runnable() {
    @Override
    public void run() {
      // Both an open and a view event are recorded on every focus.
      _collectionEvents.trackOpen(_collectionElement);
      _collectionEvents.trackView(_collectionElement);
    }
  };


  private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _collectionCanUpdateChangeHandler = new Signal
      .Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
    @Override
    public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
      for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
        // A new latest version on a distilled Collection only refreshes the pill. A changed
        // current version while the view is hidden updates immediately without a further check;
        // while it is visible, the update waits for a pill tap.
        if ("latestVersion".equals(change.getPropertyName()) && _collection != null && !_collection.isShell()) {
          updateUpdatePill();
        }
        else if ("currentVersion".equals(change.getPropertyName()) && !isVisible()) {
          _executor.execute(new Runnable() {
            @Override
            public void run() {
              // The view for the Collection is not visible, so update the Collection immediately.
              updateCollection(false);
            }
          });
        }
      }
    }
  };

  // If a new boat load of CardViews has been added to the page, wait for all of their thumbnails to finish loading
  public void onLayoutManagerLayoutChildrenFinished() {
    // Throws off the main thread, because the layout manager's children are read here.
    if (!_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("This method is not thread safe. Call from main thread.");
    }

    // The scan runs only while the list is null; once the list exists, later layout passes leave
    // it alone.
    if (_pendingCardViewThumbnails == null) {
      final int childCount = _layoutManager.getChildCount();
      _pendingCardViewThumbnails = new ArrayList<>();

      for (int i = 0; i < childCount; i++) {
        View child = _layoutManager.getChildAt(i);
        // Only CardView children are tracked; other children do not delay completion.
        if (child instanceof CardView) {
          final CardView cardView = (CardView) child;
          _pendingCardViewThumbnails.add(cardView);
          cardView.setCardViewListener(new CardView.CardViewListener() {
            @Override
            public void onThumbnailDone() {
              // Locks the controller, the same monitor that checkIfDoneDownloadingInitialCardViews
              // and the removal below use.
              synchronized (BrowseViewController.this) {
                _pendingCardViewThumbnails.remove(cardView);
                checkIfDoneDownloadingInitialCardViews();
              }
            }
          });
          // the cardView may be finished by the time we get here
          if (cardView.isThumbnailDone()) {
            // Here `this` is the controller. A thumbnail that finished before its listener was
            // attached is removed at once, because its callback may already have fired.
            synchronized (this) {
              _pendingCardViewThumbnails.remove(cardView);
            }
          }

        }
      }
      //  or there may be no cardViews
      checkIfDoneDownloadingInitialCardViews();
    }

  }

  private synchronized void checkIfDoneDownloadingInitialCardViews() {
    // A null list means no scan or empty matrix has happened yet, so completion is not reported.
    if (_pendingCardViewThumbnails != null && _pendingCardViewThumbnails.isEmpty()) {
      onFinishedDownloading();
    }
  }
}
