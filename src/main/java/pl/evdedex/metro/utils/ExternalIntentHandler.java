package pl.evdedex.metro.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.analytics.AnalyticsTracker;
import pl.evdedex.metro.articlemodel.parser.OverlayType;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;

/**
 * Hands a Uri to another app (browser, mail, store...).
 */
@Singleton
public class ExternalIntentHandler {
    private final Context _context;
    private final AnalyticsTracker _analyticsTracker;

    @Inject
    public ExternalIntentHandler(Context context, AnalyticsTracker analyticsTracker) {
        _context = context;
        _analyticsTracker = analyticsTracker;
    }

    /**
     * Starts ACTION_VIEW for the Uri, from the activity in front when there is one. False when no
     * app can take it.
     */
    public boolean handleUri(Uri uri) {
        Activity activity = MainApplication.getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            (activity != null ? activity : _context).startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            DpsLog.w(DpsLogCategory.ACTIVITY, "No activity for %s", uri);
            return false;
        }
    }

    /**
     * Like handleUri; an opened Uri is tracked as a URL click of the given overlay.
     */
    public boolean handleUriWithAnalytics(Uri uri, String overlayId, OverlayType overlayType) {
        boolean handled = handleUri(uri);
        if (handled) {
            Map<String, Object> metrics = new HashMap<String, Object>();
            if (overlayId != null) {
                metrics.put("dps.rich.id", overlayId);
            }
            if (overlayType != null) {
                metrics.put("dps.rich.type", overlayType);
            }
            _analyticsTracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, metrics);
        }
        return handled;
    }
}
