/*
 * Holds the objects that one open collection's controllers share: the activity, the HUD
 * controller, the collection and drawer elements, the fragment, and the services built from a
 * ViewControllerFactory. The constructor builds the binding service, the scroll-position manager
 * and the download manager. It registers the download manager with the application-wide manager,
 * then hands this context to the binding service and navigation controller through postConstruct
 * before creating the metering dwell manager. It also caches video overlay view models per overlay
 * and finds the focused element from the current scroll position. onDestroy reverses the
 * constructor's registration and tears down the download and scroll managers.
 */
package pl.evdedex.metro.collectionview;

import java.util.HashMap;
import java.util.Map;

import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.articlemodel.VideoOverlay;
import pl.evdedex.metro.collectionview.controller.BackStackManager;
import pl.evdedex.metro.collectionview.controller.CollectionScrollPositionManager;
import pl.evdedex.metro.collectionview.controller.HudViewController;
import pl.evdedex.metro.collectionview.controller.NavigationController;
import pl.evdedex.metro.collectionview.controller.ViewControllerFactory;
import pl.evdedex.metro.collectionview.model.AbstractContentViewModel;
import pl.evdedex.metro.collectionview.model.VideoOverlayViewModel;
import pl.evdedex.metro.collectionview.paywall.MeteringDwellManager;
import pl.evdedex.metro.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.CollectionScrollPosition;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.operation.article.ApplicationDownloadManager;
import pl.evdedex.metro.operation.article.CollectionDownloadManager;

/**
 * Contents of a collection. Should be destroyed when the collection ends
 */
public class CollectionContext {
    /**
     * View models keyed by overlay; getOverlay reads and writes it under a lock on the map itself.
     * Nothing in this class removes entries, so each cached view model stays reachable as long as
     * this context does.
     */
    private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<>();

    private final CollectionActivity _activity;
    private final HudViewController _hudViewController;
    private final CollectionElement _collectionElement;
    private final UnversionedReference<Publication> _publication;
    private final CollectionElement _drawerCollectionElement;
    private final CollectionFragment _fragment;
    private final OverlayBindingActionService _bindingService;
    private final CollectionScrollPositionManager _scrollPositionManager;
    private final CollectionDownloadManager _collectionDownloadManager;
    private final NavigationController _navController;
    private final ApplicationDownloadManager _applicationDownloadManager;
    private final MeteringDwellManager _meteringDwellManager;

    /**
     * Starts as null and changes only through setTargetDimension.
     */
    private Dimension _targetDimension = null;

    public CollectionContext(CollectionActivity activity,
                             HudViewController hudViewController,
                             CollectionElement collection,
                             UnversionedReference<Publication> publication,
                             CollectionElement drawerCollection,
                             CollectionFragment fragment,
                             ApplicationDownloadManager applicationDownloadManager,
                             ViewControllerFactory controllerFactory) {
        _activity = activity;
        _hudViewController = hudViewController;
        _collectionElement = collection;
        _publication = publication;
        _drawerCollectionElement = drawerCollection;
        _fragment = fragment;
        // Created before the scroll and download managers because postConstruct below is called on
        // it once construction is almost finished.
        _bindingService = controllerFactory.createOverlayBindingActionService(fragment);

        // The content element is cast to Collection, so a CollectionElement whose content is not a
        // Collection fails here with a ClassCastException.
        _scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(
                _collectionElement,
                (Collection)_collectionElement.getContentElement(),
                CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT);
        // Takes the scroll-position manager, so that manager has to be built first.
        _collectionDownloadManager = controllerFactory.createCollectionDownloadManager(_collectionElement, _scrollPositionManager);
        _applicationDownloadManager = applicationDownloadManager;

        // attach this collection's download manager to the application-wide manager
        _applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);

        // Each context gets its own NavigationController with a fresh BackStackManager.
        _navController = new NavigationController(new BackStackManager());

        // Both postConstruct calls run before _meteringDwellManager is assigned, so anything they
        // read from this context during the call sees a null metering dwell manager.
        _bindingService.postConstruct(this);
        _navController.postConstruct(this);

        _meteringDwellManager = controllerFactory.createMeteringDwellManager(this, _scrollPositionManager);
    }

    public CollectionActivity getActivity() {
        return _activity;
    }

    public CollectionFragment getFragment() {
        return _fragment;
    }

    public OverlayBindingActionService getOverlayBindingActionService() {
        return _bindingService;
    }

    public CollectionDownloadManager getCollectionDownloadManager() {
        return _collectionDownloadManager;
    }

    public NavigationController getNavigationController() {
        return _navController;
    }

    public MeteringDwellManager getMeteringDwellManager() {
        return _meteringDwellManager;
    }

    public CollectionScrollPositionManager getScrollPositionManager() {
        return _scrollPositionManager;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    /**
     * Casts on every call, with the same ClassCastException rule as in the constructor.
     */
    public Collection getCollection() {
        return (Collection)_collectionElement.getContentElement();
    }

    public UnversionedReference<Publication> getPublication() {
        return _publication;
    }

    public CollectionElement getDrawerCollectionElement() {
        return _drawerCollectionElement;
    }

    public Collection getDrawerCollection() {
        return (Collection)_drawerCollectionElement.getContentElement();
    }

    public HudViewController getHudViewController() {
        return _hudViewController;
    }

    /**
     * Uses the focus index as a position in the viewable elements list. If the index is at or past
     * the list's end it returns null: a focus index of 3 with 3 viewable elements gives null, and
     * an empty list gives null for index 0.
     */
    public CollectionElement getCollectionElementInFocus() {
        final CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();
        final int index = scrollPosition.getFocusIndex();

        if (index < scrollPosition.getViewableElements().size()) {
            return (CollectionElement)scrollPosition.getViewableElements().get(index);
        } else {
            return null;
        }
    }

    public void setTargetDimension(Dimension dim) {
        _targetDimension = dim;
    }

    /**
     * Retrieves a ViewModel bound to provided Overlay. Strong reference to ViewModel instance is kept throughout the session ; 
     * it is the responsibility of this method to keep them alive. For overlays not requiring binding, returns null.
     */
    public AbstractContentViewModel<?> getOverlay(Overlay overlay, Article article) {
        // Locking around both the lookup and the insert means two threads asking for the same
        // overlay end up sharing one view model rather than each creating one.
        synchronized (_currentOverlays) {
            AbstractContentViewModel<?> overlayViewModel = _currentOverlays.get(overlay);
            if (null == overlayViewModel) {
                // Only VideoOverlay gets a view model; any other overlay returns null on every
                // call and is never cached. The article is used only at creation, so later calls
                // with a different article return the model built with the first one.
                if (overlay instanceof VideoOverlay) {
                    overlayViewModel = new VideoOverlayViewModel((VideoOverlay)overlay, article);
                    _currentOverlays.put(overlay, overlayViewModel);
                }
                else {
                    return null;
                }
            }
            return overlayViewModel;
        }
    }

    /**
     * Removes this collection's download manager from the application-wide manager after purging
     * it, undoing the registration made in the constructor. The overlay cache is not cleared here.
     */
    public void onDestroy() {
        _collectionDownloadManager.purgeAndDestroy();
        _applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);

        _scrollPositionManager.onDestroy();
    }
    
    /**
     * Compares references, not equals: true only when the same CollectionElement instance was
     * passed to the constructor as both collection and drawerCollection.
     */
    public boolean isTopLevelElement() {
        return _drawerCollectionElement == _collectionElement;
    }
}
