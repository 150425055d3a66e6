/*
 * Tracks the scroll position of one collection element across the chunks that hold its viewable
 * elements, and announces every change on its own signal. The constructor picks a starting
 * position from the focus entity name stored on the element, or falls back to the first element of
 * the leading chunk. It then subscribes to chunk-merge and page-added signals, whose handlers
 * rebuild the position by finding that name again in a fresh copy of the chunk's viewable list. In
 * COLLECTION_FRAGMENT mode callers move the position through the setScrollPosition overloads,
 * which also write it back onto the element; in PINNING mode those setters throw and the position
 * follows the element's own scrollPosition changes instead. The position field is read and written
 * under this instance's monitor, while signals are dispatched outside it.
 */
package pl.evdedex.metro.collectionview.controller;

import java.util.ArrayList;
import java.util.List;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.CollectionChunks;
import pl.evdedex.metro.model.CollectionScrollPosition;
import pl.evdedex.metro.model.PagedChunk;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;

public class CollectionScrollPositionManager {
    /**
     * COLLECTION_FRAGMENT lets callers set the position and stores it on the element; PINNING
     * makes the manager read-only and mirrors changes the element reports.
     */
    public enum ScrollPositionManagerMode {COLLECTION_FRAGMENT, PINNING}

    private final ScrollPositionManagerMode _managerMode;
    /**
     * Every position change is dispatched here as a "scrollPosition" property change carrying the
     * old and new position and a scroll descriptor that names this manager.
     */
    private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;
    private final CollectionElement _collectionElement;

    /**
     * Runs when chunks merge; the old and new values are cast to paged chunks and compared by
     * identity against the chunk the current position points at.
     */
    private final Signal.Handler<PropertyChange<CollectionChunks>> _chunkMergedHandler =
            new Signal.Handler<PropertyChange<CollectionChunks>>() {
                @Override
                public void onDispatch(PropertyChange<CollectionChunks> data) {
                    final ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) data.getOldValue();
                    final ISignalingPagedChunk newChunk = (ISignalingPagedChunk) data.getNewValue();
                    CollectionScrollPosition newPosition = null;
                    CollectionScrollPosition oldPosition;

                    synchronized (CollectionScrollPositionManager.this) {
                        oldPosition = _scrollPosition;

                        // Current position has the old chunk, make sure we handle notifications on the
                        // new chunk
                        if (_scrollPosition.getChunk() == oldChunk && _scrollPosition.getChunk() != newChunk) {
                            // Moves the page-added subscription to the merged chunk, so pages
                            // added to it keep updating the position; the old chunk's subscription
                            // would otherwise stay attached.
                            _scrollPosition.getChunk().getPageAddedSignal().remove(_pageAddedHandler);
                            newChunk.getPageAddedSignal().add(_pageAddedHandler);
                        }

                        // Rebuild our scroll position as needed based on the new chunk
                        if (_scrollPosition.getChunk() == oldChunk || _scrollPosition.getChunk() == newChunk) {
                            // The new chunk's viewable list is copied, so later growth of the
                            // chunk does not change the list this position holds.
                            _scrollPosition = newPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition,
                                    newChunk, new ArrayList<CollectionElement>(newChunk.getViewableElements()));
                        }
                    }

                    // Dispatch the new one
                    if (newPosition != null) {
                        // newPosition stays null when the position's chunk is neither the old nor
                        // the new chunk, so an unrelated merge is neither logged nor dispatched.
                        DpsLog.d(
                                DpsLogCategory.VIEW_CONTROLLER,
                                "Chunks merged. Updating scroll position from %s <<< TO >>> %s.",
                                oldPosition, _scrollPosition);
                        _scrollChangedSignal.dispatch(new PropertyChange<>(
                                CollectionScrollPositionManager.this,
                                "scrollPosition",
                                oldPosition,
                                _scrollPosition,
                                new NavigationController.ScrollDescriptor(
                                        CollectionScrollPositionManager.this,
                                        false)));
                    }
                }
            };
    /**
     * Runs when pages are added to the focus chunk: it finds the focus name again in a fresh copy
     * of that chunk's viewable elements and dispatches unconditionally, even when the rebuilt
     * position equals the old one.
     */
    private final Signal.Handler<List<CollectionElement>> _pageAddedHandler =
            new Signal.Handler<List<CollectionElement>>() {
                @Override
                public void onDispatch(List<CollectionElement> collectionElements) {
                    CollectionScrollPosition oldPosition;
                    synchronized (CollectionScrollPositionManager.this) {
                        oldPosition = _scrollPosition;
                        _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldPosition,
                                oldPosition.getChunk(),
                                new ArrayList<CollectionElement>(oldPosition.getChunk().getViewableElements()));
                    }
                    DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                            "Paged added. Updating scroll position from %s <<< TO >>> %s.",
                            oldPosition, _scrollPosition);
                    _scrollChangedSignal.dispatch(new PropertyChange<>(
                            CollectionScrollPositionManager.this,
                            "scrollPosition",
                            oldPosition,
                            _scrollPosition,
                            new NavigationController.ScrollDescriptor(
                                    CollectionScrollPositionManager.this,
                                    false)));
                }
            };
    /**
     * Registered only in PINNING mode, where it adopts every scrollPosition change the element
     * reports and skips changes to other properties.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
                @Override
                public void onDispatch(List<PropertyChange<CollectionElement>> data) {
                    for (PropertyChange<CollectionElement> change : data) {
                        if (!"scrollPosition".equals(change.getPropertyName())) {
                            continue;
                        }
                        final CollectionScrollPosition newPosition =
                                (CollectionScrollPosition) change.getNewValue();
                        if (newPosition.getViewableElements() == null) {
                            // This is a break, not a continue, so a position without viewable
                            // elements also drops any later scrollPosition changes in the same
                            // batch.
                            break;
                        }
                        CollectionScrollPosition oldPosition;
                        synchronized (CollectionScrollPositionManager.this) {
                            oldPosition = _scrollPosition;
                            _scrollPosition = newPosition;
                        }
                        _scrollChangedSignal.dispatch(new PropertyChange<>(
                                CollectionScrollPositionManager.this,
                                "scrollPosition",
                                oldPosition,
                                newPosition,
                                new NavigationController.ScrollDescriptor(
                                        CollectionScrollPositionManager.this,
                                        false)));
                    }
                }
            };

    /**
     * Assigned by the constructor; the setters, handlers and onDestroy all dereference it without
     * a null check.
     */
    private CollectionScrollPosition _scrollPosition = null;

    /**
     * The merge handler is registered first, then the start chunk and index are chosen, the
     * page-added handler is attached to that chunk, and finally the position is either stored on
     * the element (fragment mode) or tied to its change signal (pinning mode).
     */
    public CollectionScrollPositionManager(final CollectionElement collectionElement,
            Collection collection,
            ScrollPositionManagerMode managerMode, SignalFactory signalFactory) {
        _collectionElement = collectionElement;
        _managerMode = managerMode;
        _scrollChangedSignal = signalFactory.createSignal();

        final CollectionChunks collectionChunks = collection.getChunks();
        collectionChunks.getChunkMergedSignal().add(_chunkMergedHandler);

        ISignalingPagedChunk pagedChunk = null;
        ArrayList<CollectionElement> viewableElements = null;
        int viewableIndex = 0;
        String contentElementName = null;

        // A focus name is taken only from a stored CollectionScrollPosition; null or any other
        // type leaves it null, which leads to the fallback at the beginning.
        if (_collectionElement.getScrollPosition() instanceof CollectionScrollPosition) {
            contentElementName = ((CollectionScrollPosition) _collectionElement.getScrollPosition()).
                    getFocusEntityName();
        }

        // Remove any possible persisted state as indicated by the reading Strategy;
        if (_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT) {
            // Fragment mode alone does this: a RESET reading position, or an element with no
            // collection, clears the stored scroll position of every element in every chunk.
            if (Collection.ReadingPosition.RESET.equals(collection.getReadingPosition()) ||
                    _collectionElement.getCollection() == null) {
                for (PagedChunk chunk : collectionChunks.getChunks()) {
                    for (CollectionElement element : chunk) {
                        element.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
                    }
                }
                // Reset to top remove the content element name
                if (!collectionElement.isTopLevelCollection() && collection != null &&
                        collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                    contentElementName = null;
                }
            }
        }

        /** Search for the first viewable focus entity that matches the content element name
         */
        if (contentElementName != null) {
            // The labelled break leaves both loops at the first match, so the earliest chunk in
            // chunk order wins; for example, a name found at viewable index 3 of the second chunk
            // gives that chunk and an index of 3.
            outer:
            for (ISignalingPagedChunk chunk : collectionChunks.getChunks()) {
                ArrayList<CollectionElement> elements = new ArrayList<>(chunk.getViewableElements());
                for (int i = 0; i < elements.size(); i++) {
                    if (elements.get(i).getContentElement().getName().equals(contentElementName)) {
                        viewableIndex = i;
                        pagedChunk = chunk;
                        viewableElements = elements;
                        break outer;
                    }
                }
            }
        }

        // Reached when there is no focus name or the name matches no viewable element in any
        // chunk.
        if (pagedChunk == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                    "Setting scroll position to beginning for content name %s and collection %s",
                    contentElementName, collection.getId());

            // Nothing found, scroll to the beginning
            pagedChunk = collection.getLeadingChunk();
            viewableElements = new ArrayList<>(pagedChunk.getViewableElements());
            // When the leading chunk has no viewable elements, contentElementName keeps its
            // earlier value, which may be null or a name that was not found.
            if (pagedChunk.currentViewableSize() > 0) {
                // The first element's name becomes the focus name so that later rebuilds can track
                // it by name rather than falling back to index 0.
                contentElementName = pagedChunk.getViewableElement(0).getContentElement().getName();
            }
            viewableIndex = 0;
        }

        // Register as a handler to update the scroll position when elements are added to the focus
        // chunk.
        pagedChunk.getPageAddedSignal().add(_pageAddedHandler);

        // Initialize scroll position
        _scrollPosition = new CollectionScrollPosition(viewableIndex, viewableIndex, viewableIndex,
                contentElementName,
                pagedChunk, viewableElements);

        // Rebuild the position if the chunk now has more viewable elements than the copied list
        if (pagedChunk.getViewableElements().size() > viewableElements.size()) {
            // For example, if the copy held 5 elements but the chunk now reports 7, the position
            // is rebuilt against a fresh 7-element copy, keeping the same focus name.
            _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, pagedChunk,
                    new ArrayList<>(pagedChunk.getViewableElements()));
        }

        // If we are pinning, then we should register to listen to all scroll positions
        // changes.
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            // In pinning mode nothing is written back to the element; the manager only listens.
            _collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
        } else {
            // In fragment mode the resolved start position is stored on the element without a
            // forced dispatch, then persisted in the background.
            _collectionElement.setScrollPosition(_scrollPosition,
                    new NavigationController.ScrollDescriptor(this, false), false);
            _collectionElement.backgroundPersist();
        }
    }

    /**
     * Applies a full position. The element and listeners are notified only when the index window
     * changes or the caller forces a dispatch.
     */
    public void setScrollPosition(CollectionScrollPosition newPosition,
            NavigationController.ScrollDescriptor descriptor, boolean forceSignalDispatch) {
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when " +
                    "in pinning mode.");
        }
        final CollectionScrollPosition oldPosition;
        boolean indexWindowDifferent = false;
        synchronized (CollectionScrollPositionManager.this) {
            oldPosition = _scrollPosition;

            // The viewable lists are compared by identity; a position built against any other list
            // is rebuilt from its focus name against the current chunk and list, keeping its left
            // and right distances.
            if (oldPosition.getViewableElements() != newPosition.getViewableElements()) {
                // Just fix it if someone passes us a wrong one
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Attempted to set a scroll position "
                        + "using an old set of viewable elements.");
                newPosition = getUpdatedScrollPositionWithFocusEntityName(newPosition,
                        oldPosition.getChunk(), oldPosition.getViewableElements());
            }

            // An equal position leaves the field unchanged and indexWindowDifferent false, so
            // nothing is dispatched unless forceSignalDispatch is set.
            if (!oldPosition.equals(newPosition)) {
                // If only something outside the index window differs, the field is updated quietly
                // without notifying the element or listeners.
                indexWindowDifferent = !oldPosition.equalsIntervalIndexWindow(newPosition);
                _scrollPosition = newPosition;
            }
        }

        if (indexWindowDifferent || forceSignalDispatch) {
            // The element receives no descriptor; only listeners on this manager's signal get the
            // caller's descriptor.
            _collectionElement.setScrollPosition(newPosition, null, forceSignalDispatch);

            _scrollChangedSignal.dispatch(new PropertyChange<>(
                    this,
                    "scrollPosition",
                    oldPosition,
                    _scrollPosition,
                    descriptor)
            );
        }
    }

    /**
     * Synchronized so readers see the value last written under the monitor.
     */
    public synchronized CollectionScrollPosition getScrollPosition() {
        return _scrollPosition;
    }

    /**
     * Focuses the element with the given name inside the current chunk's viewable list and
     * collapses the window onto it.
     */
    public void setScrollPosition(String elementName, NavigationController.ScrollDescriptor descriptor) {
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when " +
                    "in pinning mode.");
        }
        final CollectionScrollPosition oldPosition;
        final CollectionScrollPosition newPosition;

        synchronized (CollectionScrollPositionManager.this) {
            oldPosition = _scrollPosition;
            final int viewablePosition = oldPosition.getViewablePosition(elementName);
            // The lookup reports a missing name as -1; in that case the call logs, returns, and
            // changes nothing.
            if (viewablePosition == -1) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to scroll to element. Element not found %s",
                        elementName);
                return;
            }
            _scrollPosition = new CollectionScrollPosition(viewablePosition, viewablePosition,
                    viewablePosition, elementName, oldPosition.getChunk(), oldPosition.getViewableElements());
            newPosition = _scrollPosition;
        }

        if (oldPosition != newPosition) {
            // Unlike the full-position overload, this one never forces the element's own dispatch.
            _collectionElement.setScrollPosition(newPosition, null, false);

            _scrollChangedSignal.dispatch(new PropertyChange<>(
                    this,
                    "scrollPosition",
                    oldPosition,
                    newPosition,
                    descriptor)
            );
        }
    }

    /**
     * Chooses between the name-based and index-based overloads depending on whether the element's
     * content element has a name.
     */
    public void setScrollPosition(final CollectionElement element,
            NavigationController.ScrollDescriptor descriptor,
            boolean forceSignalDispatch) {
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when " +
                    "in pinning mode.");
        }
        final String elementName = element.getContentElement().getName();
        if (elementName == null) {
            // Unnamed elements fall back to their viewable index. The resulting position has no
            // focus name, so a later page-add or merge rebuild resets it to index 0.
            final int viewableIndex = element.getViewableIndex();
            final CollectionScrollPosition position;

            // Use viewable index.
            synchronized (CollectionScrollPositionManager.this) {
                final CollectionScrollPosition oldPosition = _scrollPosition;
                position = new CollectionScrollPosition(viewableIndex, viewableIndex,
                        viewableIndex, null, oldPosition.getChunk(),
                        oldPosition.getViewableElements());
            }
            // This call is made outside the lock; the called overload takes the monitor itself and
            // may rebuild the position if the viewable list changed in the meantime.
            setScrollPosition(position, descriptor, forceSignalDispatch);
        } else {
            // The name-based overload has no force flag, so forceSignalDispatch is ignored for
            // named elements.
            setScrollPosition(elementName, descriptor);
        }
    }

    public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal() {
        return _scrollChangedSignal;
    }

    /**
     * Re-anchors a position on the index where its focus name now sits in newViewableElements,
     * keeping the left and right distances from the focus.
     */
    protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(
            CollectionScrollPosition previousPosition,
            ISignalingPagedChunk newChunk,
            List<CollectionElement> newViewableElements) {
        CollectionScrollPosition newPosition;
        String contentElementName = previousPosition.getFocusEntityName();
        // With no name to search for, the position resets to index 0 with a null focus name.
        if (contentElementName == null) {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Previous scroll position did not contain " +
                    "a content element id. Resetting scroll position.");
            newPosition = new CollectionScrollPosition(0, 0, 0,
                    null, newChunk, newViewableElements);
        } else {
            int viewablePosition = getViewablePosition(contentElementName, newViewableElements);
            // A name that is not found (-1) also resets to index 0 with a null focus name, so
            // every later rebuild of that position resets too.
            if (viewablePosition < 0 || viewablePosition >= newViewableElements.size()) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Viewable position is outside the " +
                        "bounds of the chunk. Resetting scroll position.");
                viewablePosition = 0;
                newPosition = new CollectionScrollPosition(0, 0, viewablePosition,
                        null, newChunk, newViewableElements);
            } else {
                // Example: left 2, focus 5, right 8 gives distances 3 and 3; if the name is now
                // found at index 10, the result is left 7, right 13, focus 10. If it is found at
                // index 1, left becomes -2, because no clamping is done.
                int currentLeftIndexDist = previousPosition.getFocusIndex() - previousPosition
                        .getLeftIndex();
                int currentRightIndexDist = previousPosition.getRightIndex() - previousPosition
                        .getFocusIndex();
                newPosition = new CollectionScrollPosition(
                        viewablePosition - currentLeftIndexDist,
                        viewablePosition + currentRightIndexDist, viewablePosition,
                        previousPosition.getFocusEntityName(), newChunk, newViewableElements);
            }
        }
        return newPosition;
    }

    /**
     * Linear scan that returns the index of the first element whose content element name equals
     * the given name, or -1 if none does.
     */
    protected int getViewablePosition(String contentElementName, List<CollectionElement> viewable) {
        int idx = 0;
        for (CollectionElement element : viewable) {
            if (element.getContentElement().getName().equals(contentElementName)) {
                return idx;
            }
            idx++;
        }
        return -1;
    }

    /**
     * Detaches the merge handler from the collection behind the element's content element, then
     * the page-added handler from the current chunk.
     */
    public synchronized void onDestroy() {
        ((Collection)_collectionElement.getContentElement()).getChunks().getChunkMergedSignal()
                .remove(_chunkMergedHandler);

        // The current chunk is where the merge handler last moved the page-added subscription, so
        // this removes the subscription that is still active.
        _scrollPosition.getChunk().getPageAddedSignal().remove(_pageAddedHandler);
    }
}
