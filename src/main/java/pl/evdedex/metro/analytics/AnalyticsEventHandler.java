package pl.evdedex.metro.analytics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.google.common.collect.Sets;

import java.util.Set;

import pl.evdedex.metro.analytics.metrics.AppMetrics;

/**
 * Passes {@link AnalyticsEvent}s to the analytics library. The tracker dispatches messages to it
 * directly, on the caller's thread.
 */
public class AnalyticsEventHandler extends Handler {
	/** Names of the videos opened with the media library and not yet closed. */
	private final Set<String> _openMedia = Sets.newConcurrentHashSet();
	/** The viewer's type and version, sent with the lifecycle data of each resume. */
	private final AppMetrics _appMetrics = new AppMetrics();

	public AnalyticsEventHandler() {
		// The main looper only, since the handler may be created on a thread without one.
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		if (!(msg.obj instanceof AnalyticsEvent))
			return;

		AnalyticsEvent event = (AnalyticsEvent) msg.obj;
		switch (event.type) {
			case SET_PRIVACY:
				Analytics.setPrivacyStatus(event.configValue);
				break;
			case ACTION:
				Analytics.trackAction(event.name, event.data);
				break;
			case STATE:
				Analytics.trackState(event.name, event.data);
				break;
			case MEDIA:
				handleMediaEvent(event);
				break;
			case APP_LAUNCH:
				Analytics.setContext(event.context);
				break;
			case APP_RESUME:
				Analytics.collectLifecycleData(event.activity, _appMetrics.getMapForObject());
				break;
			case APP_PAUSE:
				Analytics.pauseCollectingLifecycleData();
				break;
		}
	}

	/**
	 * VideoStart and VideoResume play the video, opening it first if needed; VideoPause stops it;
	 * VideoStop stops and closes it.
	 */
	private void handleMediaEvent(AnalyticsEvent event) {
		String videoName = (String) event.data.get("videoName");
		double offset = (Double) event.data.get("progress");
		if ("VideoStart".equals(event.name) || "VideoResume".equals(event.name)) {
			if (_openMedia.add(videoName)) {
				Media.open((MediaSettings) event.data.get("mediaSettings"));
			}
			Media.play(videoName, offset);
		} else {
			Media.stop(videoName, offset);
			if ("VideoStop".equals(event.name) && _openMedia.remove(videoName)) {
				Media.close(videoName);
			}
		}
	}
}
