/*
 * Base controller for one entity view in a collection. It stores the entity's content element, its
 * distance from the focused element, its visibility, and the size and horizontal position of its
 * view. It layers overlay views onto the EntityView: a splash screen, a paywall and an update
 * pill. When the distance becomes 0, or the content element changes while the distance is 0, it
 * tells the HUD controller which content is in focus. The two handler fields call updateUpdatePill
 * on version changes; that method decides the pill state and posts the view work to the UI thread.
 * Tapping the pill starts updates and relaunches CollectionActivity at the top-level content.
 * Subclasses supply the view, lifecycle handling and download state, and call
 * onFinishedDownloading to notify signal listeners.
 */
package pl.evdedex.metro.collectionview.controller;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.browseview.view.UpdatePill;
import pl.evdedex.metro.collectionview.CollectionActivity;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.paywall.PaywallView;
import pl.evdedex.metro.collectionview.view.EntityView;
import pl.evdedex.metro.collectionview.view.SplashScreenView;
import pl.evdedex.metro.content.delegates.IContentLifecycle;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.DynamicSizedImageHref;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.ViewFactory;

public abstract class AbstractEntityViewController {
    @Inject
    AuthenticationModel _authenticationModel;

    private ContentElement _contentElement = null;

    private WindowSize _windowSize = new WindowSize();

    protected Dimension _maxDimension = null;
    private boolean _isVisible = false;
    /**
     * Integer.MAX_VALUE means not placed relative to the focus; unloadController resets to it.
     */
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    private int _entityIndex = -1;

    private SplashScreenView _splashScreenView = null;
    /**
     * Ensures the title and thumbnail are pushed to the splash screen only once, however often
     * showSplashScreen(true) is called.
     */
    private boolean _splashScreenMetadataShown = false;

    private PaywallView _paywallView = null;

    protected UpdatePill _updatePill = null;

    /**
     * Holds the requested pill state and is set before the UI-thread post, so repeated
     * updateUpdatePill calls don't queue duplicate show or hide work.
     */
    protected boolean _isUpdatePillShown = false;

    /**
     * volatile so that a write from setPreventNewDownloads is visible to reads on other threads.
     */
    protected volatile boolean _preventNewDownloads = false;

    protected final CollectionContext _context;
    protected final ViewFactory _viewFactory;
    protected final BackgroundExecutor _backgroundExecutor;
    protected final ThreadUtils _threadUtils;
    protected final DeviceUtils _deviceUtils;

    protected final CollectionElement _collectionElement;

    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedDownloadingSignal;

    /**
     * Clears the top-level content's scroll position and persists it in the background. It then
     * starts CollectionActivity with a LoadAt aimed at the top-level content. onUpdatePillTapped
     * posts it to the UI thread.
     */
    private final Runnable _resetWorld = new Runnable() {
        @Override
        public void run() {
            final CollectionElement topLevelContent =
                    ((Publication) MainApplication.getPublication().getCurrent()).getTopLevelContent();
            topLevelContent.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
            topLevelContent.backgroundPersist(); // Async
            final LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
                                             topLevelContent.getId(),
                                             null,
                                             null,
                                             null,
                                             null,
                                             null,
                                             null,
                                             null);
            final Intent myIntent = new Intent(_context.getActivity(), CollectionActivity.class);
            myIntent.putExtra("load_at", loadAt);
            // CLEAR_TOP closes any activities above an existing CollectionActivity in the task, so
            // the user lands on a freshly loaded collection rather than on top of the old stack.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.getActivity().startActivity(myIntent);
        }
    };
    /**
     * Only latestVersion and currentVersion changes matter. Several matching changes in one batch
     * call updateUpdatePill several times, but its state flag makes the extra calls no-ops.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _tlcCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(
                final List<PropertyChange<UnversionedReference<ContentElement>>> event) {
            for (PropertyChange<UnversionedReference<ContentElement>> propertyChange : event) {
                if ("latestVersion".equals(propertyChange.getPropertyName())
                        || "currentVersion".equals(propertyChange.getPropertyName())) {
                    updateUpdatePill();
                }
            }
        }
    };
    /**
     * Same rule as the top-level content handler, applied to the publication reference.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
        @Override
        public void onDispatch(
                final List<PropertyChange<UnversionedReference<Publication>>> event) {
            for (PropertyChange<UnversionedReference<Publication>> propertyChange : event) {
                if ("latestVersion".equals(propertyChange.getPropertyName())
                        || "currentVersion".equals(propertyChange.getPropertyName())) {
                    updateUpdatePill();
                }
            }
        }
    };

    public AbstractEntityViewController(final CollectionContext context,
                                        final CollectionElement collectionElement,
                                        final ContentElement contentElement,
                                        final int distanceFromFocusCollectionElement,
                                        final boolean preventNewDownloads,
                                        final ViewFactory viewFactory,
                                        final BackgroundExecutor backgroundExecutor,
                                        final ThreadUtils threadUtils,
                                        final DeviceUtils deviceUtils,
                                        final SignalFactory signalFactory) {
        // Only the context is checked; every other argument is stored as passed.
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        _context = context;
        _distanceFromFocusElement = distanceFromFocusCollectionElement;
        _preventNewDownloads = preventNewDownloads;
        _viewFactory = viewFactory;
        _backgroundExecutor = backgroundExecutor;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;
        _collectionElement = collectionElement;
        _finishedDownloadingSignal = signalFactory.createSignal();
        // Runs after the distance is assigned, so an entity created at distance 0 reports itself
        // to the HUD at once. A null contentElement equals the initial null and reports nothing.
        setContentElement(contentElement);
    }

    public abstract EntityView getView();

    /**
     * Re-lays out only when the dimensions or the index change. Entities sit side by side: the
     * left margin is width times index, so width 768 at index 2 gives a margin of 1536.
     * maxDimensions must be non-null, since it is dereferenced here.
     */
    void setMaxDimensions(final Dimension maxDimensions, final int entityIndex) {
        if (_maxDimension == null || !_maxDimension.equals(maxDimensions)
                || _entityIndex != entityIndex) {
            _maxDimension = maxDimensions;
            _entityIndex = entityIndex;
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_maxDimension.width,
                                                                                       _maxDimension.height);
            params.leftMargin = _maxDimension.width * entityIndex;
            final View view = getView();
            view.setLayoutParams(params);
        }
    }

    void setDistanceFromFocusCollectionElement(final int distanceFromCurrentEntity,
                                               final boolean isVisible) {
        // Visibility is always stored, but the HUD is notified only when the distance changes, so
        // repeated calls at distance 0 report focus once.
        _isVisible = isVisible;
        if (distanceFromCurrentEntity != _distanceFromFocusElement) {
            _distanceFromFocusElement = distanceFromCurrentEntity;
            if (_distanceFromFocusElement == 0) {
                _context.getHudViewController().setFocusContent(_collectionElement,
                                                                _contentElement);
            }
        }
    }

    protected void setContentElement(final ContentElement contentElement) {
        // Compares references, so an equal but distinct object still counts as a change.
        if (_contentElement != contentElement) {
            _contentElement = contentElement;
            if (_distanceFromFocusElement == 0) {
                _context.getHudViewController().setFocusContent(_collectionElement,
                                                                _contentElement);
            }
        }
    }

    void setArticleScaleToDefault() {
        // Override if needed
    }

    void updateFlattenedArticlePosition(final int targetNumberOfColumns) {
        // Override if needed
    }

    void setImmediateVisibility(final boolean isVisible) {
        _isVisible = isVisible;
    }

    abstract void setContentLifecycle(final WindowLocation location,
                                      final IContentLifecycle.LifecycleState state);

    void onLifecycleUpdateStarting() {
        // Override if needed
    }

    /**
     * Returns to the unplaced state; a later distance of 0 therefore differs from MAX_VALUE and
     * reports focus to the HUD again.
     */
    public void unloadController() {
        _distanceFromFocusElement = Integer.MAX_VALUE;
        _isVisible = false;
    }

    /**
     * The default reports true and adds no estimate; subclasses may override it.
     */
    boolean addMemoryEstimate(final WindowLocation location) {
        return true;
    }

    WindowSize getWindowSize() {
        return _windowSize;
    }

    protected boolean isVisible() {
        return _isVisible;
    }

    /**
     * The default takes one vertical slice from the passed size and leaves _windowSize untouched.
     */
    void updateWindowSize(final WindowSize size) {
        size.consumeVerticalSlice();
    }

    void setPreventNewDownloads(final boolean preventNewDownloads) {
        _preventNewDownloads = preventNewDownloads;
    }

    /**
     * @return whether the article's download has completed
     */
    abstract boolean hasFinishedDownloading();

    /**
     * Must only be called when the download of the article has completed and
     * <code>hasFinishedDownloading()</code> will now start returning <code>true</code>.
     */
    protected final void onFinishedDownloading() {
        // The controller itself is the event, so one handler can tell which of many controllers
        // finished.
        _finishedDownloadingSignal.dispatch(this);
    }

    /**
     * Returns a signal notifying when the main article download completes.
     *
     * @return signal dispatching this when the main article download completes
     */
    public Signal getFinishedDownloadingSignal() {
        return _finishedDownloadingSignal;
    }

    /**
     * Gets the title of the article to display on the splash screen. Returns <code>null</code> if
     * no title is available. Default implementation returns <code>null</code>.
     *
     * @return title of the article
     */
    protected String getTitle() {
        return null;
    }

    /**
     * Gets the author of the article to display on the paywall. Returns <code>null</code> if no
     * author is available. Default implementation returns <code>null</code>.
     *
     * @return author of the article
     */
    protected String getAuthor() {
        return null;
    }

    /**
     * Gets the thumbnail URL of the article to display on the splash screen. Returns
     * <code>null</code> if no thumbnail URL is available. Default implementation returns
     * <code>null</code>.
     *
     * @return thumbnail URL of the article
     */
    protected DynamicSizedImageHref getThumbnailUrl() {
        return null;
    }

    /**
     * Shows a splash screen for the article.
     *
     * @param showData whether to show the title and thumbnail on it
     */
    protected void showSplashScreen(final boolean showData) {
        // Created once and then only shown again. Inserting at the paywall's index shifts the
        // paywall up, keeping the splash below it; with no paywall, -1 appends the splash on top.
        if (_splashScreenView == null) {
            _splashScreenView = _viewFactory.createSplashScreenView(_context.getActivity(), getView());
            getView().addView(_splashScreenView,
                              _paywallView != null ? getView().indexOfChild(_paywallView) : -1);
        } else {
            _splashScreenView.setVisibility(View.VISIBLE);
        }

        // Metadata is set on the first showData call only; a later call with false does not remove
        // it. _contentElement must be non-null here.
        if (showData && !_splashScreenMetadataShown) {
            _splashScreenMetadataShown = true;
            _splashScreenView.setTitle(getTitle());
            _splashScreenView.setImageViewUrl(_contentElement.getId(), getThumbnailUrl());
        }
    }

    /**
     * Hides the splash screen gracefully for the article if it is shown.
     *
     * @param animationType how to animate it hiding
     */
    protected void hideSplashScreen(final SplashScreenView.AnimationType animationType) {
        // Animates only when the controller is visible and the view is attached to a window;
        // otherwise it just sets the splash to GONE.
        if (_splashScreenView != null && _splashScreenView.getVisibility() == View.VISIBLE) {
            if (_isVisible && _splashScreenView.isAttachedToWindow()) {
                _splashScreenView.animate(animationType);
            } else {
                _splashScreenView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the splash screen being shown for the article, if present.
     *
     * @return splash screen being shown or <code>null</code> if not present
     */
    protected SplashScreenView getSplashScreenView() {
        return _splashScreenView;
    }

    /**
     * Shows a paywall for the article.
     *
     * @param collectionElement collection element for the article to show paywall for
     */
    protected void showPaywall(final CollectionElement collectionElement) {
        // The first call creates the paywall, fills its title, author and thumbnail, and appends
        // it above all other children. Later calls only make it visible again, without refreshing
        // that metadata. Every call refreshes its authentication state.
        if (_paywallView == null) {
            _paywallView = _viewFactory.createPaywallView(_context.getActivity(),
                                                          getView(),
                                                          collectionElement.getCollection(),
                                                          collectionElement.getContentElement());
            _paywallView.setTitle(getTitle());
            _paywallView.setAuthor(getAuthor());
            _paywallView.setImageViewUrl(_contentElement.getId(), getThumbnailUrl());
            getView().addView(_paywallView, -1);
            // When visible, the paywall fades in over 500 ms and the splash is hidden after the
            // fade. When not visible, the splash is hidden at once with no fade.
            if (_isVisible) {
                // Fade paywall view in, and remove splash screen after
                final AlphaAnimation animator = new AlphaAnimation(0, 1);
                animator.setDuration(500);
                // fillAfter keeps the final alpha of 1 until onAnimationEnd clears the animation.
                animator.setFillAfter(true);
                animator.setRepeatCount(0);
                animator.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                animator.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        _paywallView.clearAnimation();
                        if (_splashScreenView != null) {
                            hideSplashScreen(SplashScreenView.AnimationType.FADE_AND_HIDE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }
                });
                _paywallView.setAnimation(animator);
            } else if (_splashScreenView != null) {
                _splashScreenView.setVisibility(View.GONE);
            }
        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }
        _paywallView.updateAuthenticationState();
    }

    /**
     * Hides the paywall for the article if it is shown.
     */
    protected void hidePaywall() {
        // Follows the same visible-and-attached rule as hideSplashScreen.
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            if (_isVisible && _paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                _paywallView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only from the runnable posted by updateUpdatePill, so it is on the UI thread. The top
     * margin grows by the action bar and status bar heights; for example, 16 plus 56 plus 24 gives
     * 96.
     */
    private void showUpdatePill() {
        if (_updatePill == null) {
            _updatePill = _viewFactory.createUpdatePill(_context.getActivity(), getView());
            _updatePill.setViewController(this);
            getView().addView(_updatePill, -1);
            // Assumes the pill's layout params, assigned by addView, are MarginLayoutParams.
            final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _updatePill.getLayoutParams();
            mlp.setMargins(mlp.leftMargin,
                           mlp.topMargin + _deviceUtils.getActionBarHeight(_context.getActivity())
                                   + _deviceUtils.getStatusBarHeight(),
                           mlp.rightMargin,
                           mlp.bottomMargin);
            _updatePill.setVisibility(View.VISIBLE);
        } else {
            _updatePill.setVisibility(View.VISIBLE);
        }
    }

    private void hideUpdatePill() {
        if (_updatePill != null) {
            _updatePill.setVisibility(View.GONE);
        }
    }

    /**
     * Tests if an update pill is needed.
     *
     * @return whether an update pill should be shown on this content element
     */
    protected boolean needsUpdatePill() {
        // The pill shows only for the top-level element, and only when the publication or the
        // drawer collection element can update.
        return _context.isTopLevelElement()
                && (_context.getPublication().canUpdate()
                || _context.getDrawerCollectionElement().canUpdate());
    }

    /**
     * Updates the update pill displaying.
     */
    protected synchronized void updateUpdatePill() {
        // synchronized so the check and the flag write are atomic across signal threads. For
        // example, needsPill true with the flag false sets the flag and posts show; an identical
        // second call does nothing.
        final boolean needsPill = needsUpdatePill();
        if (needsPill && !_isUpdatePillShown) {
            _isUpdatePillShown = true;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpdatePill();
                }
            });
        } else if (!needsPill && _isUpdatePillShown) {
            _isUpdatePillShown = false;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideUpdatePill();
                }
            });
        }
    }

    /**
     * Called when this controller's update pill was tapped.
     *
     * @param updatePill the update pill that was clicked on
     */
    public void onUpdatePillTapped(final UpdatePill updatePill) {
        // Ignores any pill other than this controller's own, and repeats the needsUpdatePill
        // condition at tap time. It then updates both the publication and the drawer reference
        // before relaunching on the UI thread.
        if (updatePill == _updatePill && _context.isTopLevelElement() && (
                _context.getPublication().canUpdate()
                        || _context.getDrawerCollectionElement().canUpdate())) {
            _context.getPublication().update(true);
            _context.getDrawerCollectionElement().getUnversionedReference().update(true);
            _threadUtils.runOnUiThread(_resetWorld);
        }
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }
}
