/*
 * Builds article analytics events from a CollectionElement and sends them through
 * AnalyticsTracker. Each method fills metric objects from the element, then passes their maps,
 * plus collection state data and referral data, to the tracker. The tracker merges these maps in
 * argument order, so a key in a later map replaces the same key in an earlier one. Scroll and view
 * reuse the shared metric fields, while click and impression build fresh ones. The referral
 * metrics are shared: scroll and click overwrite them, and view and impression send whatever was
 * set last.
 */
package pl.evdedex.metro.analytics;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.analytics.metrics.ArticleMetrics;
import pl.evdedex.metro.analytics.metrics.ContentMetrics;
import pl.evdedex.metro.analytics.metrics.ReferralMetrics;
import pl.evdedex.metro.model.joins.CollectionElement;

@Singleton
public class ArticleEvents {

	@Inject CollectionEvents _collectionEvents;
	@Inject ReferralMetrics _referralMetrics;
	@Inject AnalyticsTracker _tracker;
	
	/**
	 * Reused and overwritten by trackScroll and trackView on every call; only the latest element's
	 * values survive between calls.
	 */
	private ArticleMetrics _articleMetrics = new ArticleMetrics();
	private ContentMetrics _contentMetrics = new ContentMetrics();

	@Inject
	public ArticleEvents() {
	}
	
	public void trackScroll(CollectionElement collectionElement) {
		final String eventName = "ArticleScroll";
		_articleMetrics.setMetrics(collectionElement);
		_contentMetrics.setMetrics(collectionElement);
		_referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);
		_tracker.trackAction(eventName, _articleMetrics.getMapForObject(), _contentMetrics.getMapForObject(), _referralMetrics.getMapForObject());
	}

	public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
		final String eventName = "ArticleClick";
		ArticleMetrics articleMetrics = new ArticleMetrics();
		articleMetrics.setMetrics(collectionElement);
		ContentMetrics contentMetrics = new ContentMetrics();
		contentMetrics.setMetrics(collectionElement);
		// Referral data is taken from the parent element, not the clicked one, and stays set for
		// later view and impression events.
		_referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
		_tracker.trackAction(eventName, articleMetrics.getMapForObject(), contentMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
	}
	
	public void trackView(CollectionElement collectionElement) {
		final String eventName = "ArticleView";
		_articleMetrics.setMetrics(collectionElement);
		_contentMetrics.setMetrics(collectionElement);
		_tracker.trackState(
				eventName, _articleMetrics.getPageName(),
				_articleMetrics.getMapForObject(),
				_contentMetrics.getMapForObject(),
				_collectionEvents.getStateData(),
				_referralMetrics.getMapForObject());
	}
	
	public void trackImpression(CollectionElement collectionElement) {
		final String eventName = "ArticleImpression";
		ArticleMetrics articleMetrics = new ArticleMetrics();
		articleMetrics.setMetrics(collectionElement);
		ContentMetrics contentMetrics = new ContentMetrics();
		contentMetrics.setMetrics(collectionElement);
		_tracker.trackAction(eventName, articleMetrics.getMapForObject(), contentMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
	}

}
