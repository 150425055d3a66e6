package pl.evdedex.metro.collectionview.paywall;

import android.app.Activity;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.controller.CollectionScrollPositionManager;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.ArticleScrollPosition;
import pl.evdedex.metro.model.CollectionScrollPosition;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.ScrollPosition;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.DpsActivity;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * This class is responsible for dwell time functionality for meterable
 * content. If dwelling on a scrollable item for the required amount of time,
 * the content will be metered (Refer to {@link #registerDisplayedElement(CollectionElement)}.
 *
 */
public class MeteringDwellManager  {

    /**
     * The constructor reads _deviceUtils and _settingsService right after injection, so they must
     * be bound before construction finishes.
     */
    @Inject BackgroundExecutor _executor;
    @Inject EntitlementService _entitlementService;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;

    private CollectionElement _focusElement = null;
    /**
     * A dwell starts only when the focus element is in this set. Adding an element that is already
     * present has no effect.
     */
    private final Set<CollectionElement> _dwellableElements = new HashSet<CollectionElement>();
    /**
     * This is non-null while a dwell is running. Counting it down ends the dwell early.
     */
    private CountDownLatch _dwellLatch = null;
    /**
     * This is true from scheduling _dwellRunnable until the runnable takes the request, so at most
     * one run is pending.
     */
    private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);
    private boolean _isFragmentPaused = false;

    private CollectionScrollPosition _scrollPosition = null;
    /**
     * The dwell time is in seconds; see the constructor for defaults.
     */
    private final int _dwellTime;

    private final CollectionScrollPositionManager _scrollPositionManager;
    private final CollectionContext _context;

    private Runnable _dwellRunnable = new Runnable() {
        @Override
        public void run() {
            CountDownLatch dwellLatch = null;

            synchronized (MeteringDwellManager.this) {
                // The runnable claims the request and reads the latch under the same monitor
                // restartDwell uses, so it waits on the latch that is current when it runs.
                if (_dwellRequested.getAndSet(false)) {
                    dwellLatch = _dwellLatch;
                }
            }

            if (dwellLatch != null) {
                DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");
                try {
                    // This waits up to _dwellTime seconds. stopDwell counting the latch down
                    // releases it early.
                    dwellLatch.await(_dwellTime, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
                    return;
                }

                // A count of 0 means stopDwell ended the wait; otherwise the full dwell time
                // elapsed.
                if (dwellLatch.getCount() == 0) {
                    DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
                } else {
                    Article articleToRegister = null;

                    synchronized (MeteringDwellManager.this) {
                        // The focus element may have been cleared while dwelling
                        ContentElement<?> content = _focusElement != null ? _focusElement.getContentElement() : null;

                        // This rechecks after waiting, because the focus may have moved or the
                        // element may have been unregistered during the dwell.
                        if (_dwellableElements.contains(_focusElement) &&
                                (content instanceof Article)) {
                            articleToRegister = (Article) content;
                        }
                    }

                    if (articleToRegister != null) {
                        DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s", articleToRegister.getId());
                        _entitlementService.registerArticleViewed(articleToRegister);
                    }
                }
            }
        }
    };

    /**
     * Sets up the item dwell manager for the given collection.
     */
    public MeteringDwellManager(CollectionContext context, CollectionScrollPositionManager scrollPositionManager) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        boolean isTablet = _deviceUtils.isTablet();
        Integer dwellTime = _settingsService.getInteger(isTablet ? "MeteringDwell/Tablet"
                                                                 : "MeteringDwell/Phone");

        // When the setting is missing, the dwell falls back to 25 seconds on tablets and 15 on
        // phones.
        this._dwellTime = (dwellTime == null) ? (isTablet ? 25 : 15)
                                              : dwellTime;

        this._scrollPositionManager = scrollPositionManager;
        // Handlers are removed only when the activity finishes; see _fragmentPausedHandler.
        this._scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        this._scrollPosition = _scrollPositionManager.getScrollPosition();

        _context = context;

        // When our gallery resumes, we will attempt to start our dwell timer
        // again, but only if it was not the one that caused the pause in the
        // first place.
        _isFragmentPaused = (_context.getActivity() instanceof DpsActivity)
                                ? _context.getActivity().isPaused()
                                : false;

        _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
    }

    /**
     * Restarts the current dwell. This is the starting point of dwell, which
     * is later checked in {@link #_dwellRunnable}.
     */
    private synchronized void restartDwell() {
        // Any running dwell ends first, so each restart waits a full _dwellTime from now.
        stopDwell();

        // Start the current dwell so long as we are actually on an article
        // and the gallery is currently resumed.
        if (!_isFragmentPaused && _dwellableElements.contains(_focusElement)
                && !_dwellRequested.getAndSet(true)) {
            _dwellLatch = new CountDownLatch(1);
            _executor.execute(_dwellRunnable);

            ContentElement<?> content = _focusElement.getContentElement();

            // Listen for article page changes so that registration is only
            // invoked for focused articles.
            if (content instanceof Article && !((Article) content).isSmoothscrolling()) {
                _focusElement.getChangedSignal().add(_articlePageChangedHandler);
            }

            // Show a toast when they start paying attention to the article
            if (_entitlementService.shouldShowMeteringToast()) {
                // The toast is created on the UI thread.
                _threadUtils.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainApplication.getAppContext(), String.format(MainApplication.getAppContext().getResources().getString(R.string.format_meter_dwell_toast),
                                ((Publication) MainApplication.getPublication().getCurrent()).getTitle()),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Stops the current dwell.
     */
    private synchronized void stopDwell() {
        if (_dwellLatch != null) {
            DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
            // This releases the waiting runnable, which then logs the stop and registers nothing.
            _dwellLatch.countDown();
            _dwellLatch = null;
        }
    }

    /**
     * Updates the focus content element to the correct element with the given
     * focus index.
     */
    private synchronized void updateFocusIndex(int newIndex) {
        // Make sure to remove listeners for page changes if there is
        // ever a focus change in the listview. This is because previous
        // articles in the list view could be considered removed.
        if (_focusElement != null) {
            _focusElement.getChangedSignal().remove(_articlePageChangedHandler);

            _focusElement = null;
        }

        // A null list or an index past its end leaves the focus null, so no dwell starts.
        if (_scrollPosition.getViewableElements() != null && _scrollPosition.getViewableElements().size() > newIndex) {
            _focusElement = (CollectionElement) _scrollPosition.getViewableElements().get(newIndex);
            restartDwell();
        }
    }

    /**
     * Registers the given element as an element which should be dwell on when
     * it is the active element the user sees. If the given element becomes invisible,
     * {@link #unregisterDisplayedElement(CollectionElement)} should be called.
     *
     * @throws IllegalArgumentException If the given element is null.
     */
    public synchronized void registerDisplayedElement(CollectionElement element) {
        if (element == null) {
            throw new IllegalArgumentException("Cannot register null element.");
        } else if (_focusElement == null) {
            // The focus is resolved first so the identity check below can match this element. If
            // the focus is this element, the restartDwell inside updateFocusIndex finds it not yet
            // dwellable, and the restart below starts the dwell once it is added.
            updateFocusIndex(_scrollPosition.getFocusIndex());
        }

        ContentElement<?> content = element.getContentElement();

        if (content instanceof Article) {
            Article article = (Article) content;

            // We only want to add the the dwell mechanism here if the article is not
            // entitled. This is because it won't do any good for an already entitled
            // article.
            if (!element.getCollection().isEntitled() && !article.isEntitled() &&
                    article.canPreview() && (_dwellableElements.add(element))) {
                DpsLog.v(DpsLogCategory.METERING, "Registered dwellable content element %s", article.getId());

                // Restart
                if (_focusElement == element) {
                    restartDwell();
                }
            }
        }
    }

    /**
     * Unregisters the given element as an element which should be dwell on. In
     * practical terms, the element in question is a listview item in some kind
     * of gallery that has become invisible.
     *
     * @throws IllegalArgumentException If the given element is null.
     */
    public synchronized void unregisterDisplayedElement(CollectionElement element) {
        if (element == null) {
            throw new IllegalArgumentException("Cannot unregister null element.");
        } else if (_dwellableElements.remove(element)) {
            DpsLog.v(DpsLogCategory.METERING, "Unregistered dwellable content element %s", element.getContentElement().getId());

            // If our element is invisible, then we need to stop metering
            // the dwell for that article, really, we can just check
            // for the page change as long as we've got no registered elements
            if (_focusElement == element) {
                stopDwell();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    //
    // Signal handlers
    //
    //---------------------------------------------------------------------------------------------

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            if ("scrollPosition".equals(change.getPropertyName())) {
                CollectionScrollPosition oldValue = (CollectionScrollPosition) change.getOldValue();
                MeteringDwellManager.this._scrollPosition = (CollectionScrollPosition) change.getNewValue();

                // The lists are compared by reference, so a new list instance triggers a refocus
                // even when its contents are equal.
                if (oldValue.getFocusIndex() != _scrollPosition.getFocusIndex() ||
                        oldValue.getViewableElements() != _scrollPosition.getViewableElements()) {
                    updateFocusIndex(_scrollPosition.getFocusIndex());
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articlePageChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
            for (PropertyChange<CollectionElement> change : changes) {
                if ("scrollPosition".equals(change.getPropertyName())) {
                    ScrollPosition oldValue = (ScrollPosition) change.getOldValue();
                    ScrollPosition newValue = (ScrollPosition) change.getNewValue();

                    // The dwell restarts on entering an article position or when the article's
                    // focus index changes; other changes leave it running.
                    if ((newValue instanceof ArticleScrollPosition) &&
                            ((!(oldValue instanceof ArticleScrollPosition)) ||
                            (((ArticleScrollPosition) oldValue).getFocusIndex() !=
                            ((ArticleScrollPosition) newValue).getFocusIndex()))) {
                        restartDwell();
                    }
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        public void onDispatch(Void data) {
            Activity activity = _context.getActivity();

            // Ignore pauses caused by configuration changes such as orientation changes
            if (!activity.isChangingConfigurations()) {
                // Stop our dwell timer, since the gallery is paused
                _isFragmentPaused = true;
                stopDwell();

                // On finishing, every handler is detached so no signal keeps calling this manager.
                if (activity.isFinishing()) {
                    _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
                    _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
                    _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);

                    if (_focusElement != null) {
                        _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentResumedHandler = new Signal.Handler<Void>() {
        public void onDispatch(Void data) {
            // Ignore resumes caused by configuration changes such as orientation changes
            if (!_context.getActivity().isChangingConfigurations()) {
                // If our activity resumes, then we should start checking our
                // dwell timer again
                _isFragmentPaused = false;
                restartDwell();
            }
        }
    };
}
