/*
 * Turns collection browsing and download events into AnalyticsTracker actions and states. Scroll,
 * view and open overwrite one shared CollectionMetrics that describes the current collection, and
 * scroll and click reset the injected ReferralMetrics. Click and impression add a fresh
 * NestedMetrics for the element and reuse whatever collection and referral data were set last, so
 * call order shapes what gets sent. Each download event builds its own CollectionMetrics, so it
 * leaves the current collection data unchanged. Because the class is a singleton, every caller
 * shares this state.
 */
package pl.evdedex.metro.analytics;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.analytics.metrics.CollectionMetrics;
import pl.evdedex.metro.analytics.metrics.NestedMetrics;
import pl.evdedex.metro.analytics.metrics.ReferralMetrics;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.joins.CollectionElement;

/**
 * This is the entry point for tracking events made on a Collection or Collection Element
 */
@Singleton
public class CollectionEvents
{
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    AnalyticsTracker _tracker;
    /**
     * Holds the current collection between calls, so trackClick, trackImpression and getStateData
     * report the collection last set by trackScroll, trackView or trackOpen, not the element
     * passed in.
     */
    private CollectionMetrics _collectionMetrics = new CollectionMetrics();

    @Inject
    public CollectionEvents()
    {
    }

    public void trackScroll(CollectionElement collectionElement)
    {
        _collectionMetrics.setMetrics(collectionElement);
        // Setting the referral here makes this scroll the referral that later trackView and
        // trackOpen calls send.
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);
        _tracker.trackAction("CollectionScroll", _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }

    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement)
    {
        // Nested
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(collectionElement);

        // Referral
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        _tracker.trackAction("CollectionClick", nestedMetrics.getMapForObject(), _collectionMetrics.getMapForObject(),
                _referralMetrics.getMapForObject());
    }

    /**
     * Track when the user views a collection.
     *
     * @param collectionElement collection element
     */
    public void trackView(CollectionElement collectionElement)
    {
        _collectionMetrics.setMetrics(collectionElement);
        // Referral already set

        _tracker.trackState("CollectionView", _collectionMetrics.getPageName(), _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }

    /**
     * Track the opening of the collection. Nothing is tracked if the collection is already the
     * current one.
     *
     * @param collectionElement the element of the collection being opened.
     */
    public void trackOpen(CollectionElement collectionElement)
    {
        ContentElement<?> content = collectionElement.getContentElement();
        // Reopening the collection that is already current sends nothing and leaves its view count
        // unchanged; for example, opening the same collection twice gives one CollectionOpen
        // event.
        if (content.getName().equals(_collectionMetrics.getCollectionName()))
        {
            return;
        }

        _collectionMetrics.setMetrics(collectionElement);
        // Precondition: the element's content must be a Collection, or this cast throws
        // ClassCastException.
        Collection collection = (Collection) content;
        // The view count is bumped only after the repeat check, and the value that
        // incrementViewCount returns becomes the reported open count.
        _collectionMetrics.setCollectionOpenCount(collection.incrementViewCount());

        // Referral already set
        _tracker.trackState("CollectionOpen", _collectionMetrics.getPageName(), _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());

    }

    public void trackImpression(CollectionElement collectionElement)
    {
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(collectionElement);
        // Page and Referral already set
        _tracker.trackAction("CollectionImpression", nestedMetrics.getMapForObject(), _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }

    public void trackDownloadStart(Collection collection)
    {
        // A local CollectionMetrics keeps download events from overwriting the shared
        // current-collection data.
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");

        _tracker.trackAction("CollectionDownloadStart",  metrics.getMapForObject());
    }

    public void trackDownloadCompleteByPinning(Collection collection)
    {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");

        _tracker.trackAction("CollectionDownloadComplete", metrics.getMapForObject());
    }

    public void trackDownloadTerminatedByUserCancellation(Collection collection)
    {
       trackDownloadTerminated(collection, "User Canceled");
    }

    public void trackDownloadTerminatedByError(Collection collection)
    {
        trackDownloadTerminated(collection, "Download Error");
    }

    public void trackDownloadTerminatedByNoStorage(Collection collection)
    {
        trackDownloadTerminated(collection, "No Storage Available");
    }

    /**
     * The three termination causes differ only in the error string; every event is also tagged
     * with the same "Save Collection" gesture as start and complete.
     */
    private void trackDownloadTerminated(Collection collection, String error)
    {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("error", error);
        metrics.setData("gesture", "Save Collection");

        _tracker.trackAction("CollectionDownloadTerminated", metrics.getMapForObject());
    }

    public Map<String, Object> getStateData()
    {
        // Reflects whichever collection the last trackScroll, trackView or trackOpen call set.
        return _collectionMetrics.getMapForObject();
    }
}
