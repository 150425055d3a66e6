package pl.evdedex.metro.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * One message from {@link AnalyticsTracker} to the analytics library, handled by
 * {@link AnalyticsEventHandler}.
 */
public class AnalyticsEvent {
	public enum EventType {
		SET_PRIVACY, ACTION, STATE, MEDIA, APP_LAUNCH, APP_RESUME, APP_PAUSE
	}

	public final EventType type;
	/** The action, page or media event name. */
	public final String name;
	public final Map<String, Object> data;
	/** The opt-in status, for SET_PRIVACY. */
	public boolean configValue;
	/** For APP_LAUNCH. */
	public Context context;
	/** For APP_RESUME. */
	public Activity activity;

	public AnalyticsEvent(EventType type) {
		this(type, null, null);
	}

	public AnalyticsEvent(EventType type, String name, Map<String, Object> data) {
		this.type = type;
		this.name = name;
		this.data = data;
	}
}
