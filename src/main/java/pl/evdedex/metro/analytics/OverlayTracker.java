/*
 * Reports playback starts, stops and link clicks for an overlay inside an article. The constructor
 * injects the tracker from the application graph and then builds an OverlayMetrics and an
 * ArticleMetrics, once per tracker. Every event sends those two maps to AnalyticsTracker together
 * with an event name. trackView sends nothing.
 */
package pl.evdedex.metro.analytics;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.analytics.metrics.ArticleMetrics;
import pl.evdedex.metro.analytics.metrics.OverlayMetrics;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.model.Article;

public class OverlayTracker
{
    @Inject
    AnalyticsTracker _tracker;

    protected Overlay _overlay;
    protected Article _article;
    protected OverlayMetrics _overlayMetrics;
    protected ArticleMetrics _articleMetrics;

    public OverlayTracker(Overlay overlay, Article article)
    {
        // Injection comes first so _tracker is set before any track call; this needs the
        // application graph to exist when an overlay tracker is built.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _overlay = overlay;
        _article = article;
        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
    }

    public void trackView()
    {
        // No-op: overlay views are not tracked
    }

    public void trackStart(boolean isAutoplay)
    {
        // The flag only picks which shared engagement map is sent, auto-play or user-initiated;
        // the event name is "OverlayStart" either way.
        if (isAutoplay)
        {
            _tracker.trackAction("OverlayStart", _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(), OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject());
        }
        else
        {
            _tracker.trackAction("OverlayStart", _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(), OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject());
        }
    }

    public void trackStop()
    {
        _tracker.trackAction("OverlayStop", _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject());
    }

    public void trackUrlClick(String url, AnalyticsTracker.UrlDestination urlDestination)
    {
        // The URL and its destination go through trackURLClick, not trackAction, with the same
        // overlay and article context.
        _tracker.trackURLClick(url, urlDestination, _overlayMetrics.getMapForObject(), _articleMetrics.getMapForObject());
    }
}
