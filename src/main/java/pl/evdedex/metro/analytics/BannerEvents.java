/*
 * Sends banner click and impression analytics through AnalyticsTracker. Each call fills a fresh
 * BannerMetrics from the element and adds collection state data and the shared referral metrics.
 */
package pl.evdedex.metro.analytics;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.analytics.metrics.BannerMetrics;
import pl.evdedex.metro.analytics.metrics.ReferralMetrics;
import pl.evdedex.metro.model.joins.CollectionElement;

@Singleton
public class BannerEvents {

	@Inject CollectionEvents _collectionEvents;
	@Inject ReferralMetrics _referralMetrics;
	@Inject AnalyticsTracker _tracker;
	
	private BannerMetrics _bannerMetrics = new BannerMetrics();

	@Inject
	public BannerEvents() {
	}
	
	public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
		final String eventName = "BannerClick";
		BannerMetrics bannerMetrics = new BannerMetrics();
		bannerMetrics.setMetrics(collectionElement);
		// The parent element sets the shared referral data with a CLICK gesture; trackImpression
		// does not set it and so sends whatever was last stored.
		_referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
		_tracker.trackAction(eventName, bannerMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
	}
	
	public void trackImpression(CollectionElement collectionElement) {
		final String eventName = "BannerImpression";
		BannerMetrics bannerMetrics = new BannerMetrics();
		bannerMetrics.setMetrics(collectionElement);
		_tracker.trackAction(eventName, bannerMetrics.getMapForObject(), _collectionEvents.getStateData(), _referralMetrics.getMapForObject());
	}
	
}
