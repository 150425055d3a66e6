package pl.evdedex.metro.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.adobe.mobile.Analytics;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.R;
import pl.evdedex.metro.articlemodel.parser.OverlayType;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.utils.AlertUtils;
import pl.evdedex.metro.utils.PreferencesService;

/**
 * Analytics Tracker.
 * It is a singleton class instantiated through Dagger and
 * provides public methods for posting metrics to Adobe Analytics as well as
 * managing optin status for that service.
 */
@Singleton
public class AnalyticsTracker {

	/**
	 * Created on the first event and reused after that. It is guarded by _handlerLock together
	 * with _isHandlerInitialized.
	 */
	private AnalyticsEventHandler _analyticsHandler;
	/**
	 * Starts false, so isOptedIn reports false until setPrivacyStatus has run.
	 */
	private boolean _optInStatus = false;

	private boolean _isHandlerInitialized = false;
	private final Object _handlerLock = new Object();

	private AlertDialog _alertDialog;
	
	@Inject AlertUtils _alertUtils;
	@Inject PreferencesService _preferencesService;
	@Inject SettingsService _settingsService;
	
	@Inject
	public AnalyticsTracker() {}

	/**
	 * Returns whether an opt in dialog needs to be displayed.
	 */
	public boolean isOptInDialogRequired() {
		// A missing setting counts as false. The dialog is required only when the setting is true,
		// the app is not in preview, and no choice has been stored yet.
		Boolean confStatus = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		return (confStatus != null && confStatus)
			&& !_settingsService.isPreview()
			&& _preferencesService.getBoolean(R.string.PREF_USAGE_OPT_IN) == null;
	}
	
	/**
	* Stores the optin status to {@link AnalyticsTracker#_optInStatus} 
	* and sends it to the Analytics library as a SetPrivacy event.
	* @param userHasOptedIn if the user has choose yes or no, regardless of the
	* 				   shared preference store
	*/
	public void setPrivacyStatus(Boolean userHasOptedIn) {
		
		// A null argument takes the stored choice. With no stored
		// choice, preview defaults to opted out and everything else to opted in. A SET_PRIVACY
		// event carrying the current status is sent in every case.
		if (userHasOptedIn == null) {
			if (_preferencesService.getBoolean(R.string.PREF_USAGE_OPT_IN) == null) {
				if (_settingsService.isPreview()) {
					_optInStatus = false;
				} else {
					// By default, opt in is on
					_optInStatus = true;
				}
			} else {
				_optInStatus = _preferencesService.getBoolean(R.string.PREF_USAGE_OPT_IN);
			}
		}
		else if (userHasOptedIn == true)
			_optInStatus = true;
		else // otherwise user has opted out
			_optInStatus = false;

		// Send event to library
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
		event.configValue = _optInStatus;
		sendMessageToLibrary(event);
	}
	
	/**
	 * Returns the current optin status
	 */
	public boolean isOptedIn() {
		return this._optInStatus;
	}
	
	/**
	 * Asks the user for the permission to send Analytics metrics.
	 * The choice is stored in the preferences and applied through
	 * {@link #setPrivacyStatus(Boolean)}.
	 * A call to {@link #isOptInDialogRequired()} is needed to check if the 
	 * Dialog needs to be displayed.
	 * @param activity			this activity
	 * @see pl.evdedex.metro.utils.AlertUtils
	 */
	public void showEnableUsageTrackerPrompt(final Activity activity) {
		
		// The dialog is built again whenever a different activity is passed in. Later calls with the
		// same activity re-show that same dialog, and only if it is not already showing.
		if(_alertDialog == null || _alertDialog.getOwnerActivity() != activity) {
			AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
			builder.setTitle(activity.getResources().getString(R.string.analytics_opt_in_title));
			builder.setMessage(activity.getResources().getString(R.string.analytics_opt_in_message));
			builder.setPositiveButton(R.string.analytics_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// User has clicked ok for opt in
					_preferencesService.setBoolean(R.string.PREF_USAGE_OPT_IN, true);
					// The preference is stored first so that isOptInDialogRequired returns false
					// from now on.
					setPrivacyStatus(true);
				}
			});
			builder.setNegativeButton(R.string.analytics_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_preferencesService.setBoolean(R.string.PREF_USAGE_OPT_IN, false);
					setPrivacyStatus(false);
				}
			});
			// Setting cancelable to false forces the user to make a choice between
			// confirm and cancel, instead of being able just to reject the ask via
			// the back button on their device.
			builder.setCancelable(false);
			_alertDialog = builder.show();
			_alertDialog.setOwnerActivity(activity);
			
		} else {
			if(!_alertDialog.isShowing())
				_alertDialog.show();
		}
	}

	/**
	 * Returns an identifier for the otherwise anonymous user.
	 * 
	 * @return An identifier to be used in further backend correlation.
	 */
	public String getTrackingIdentifier() {
		return Analytics.getTrackingIdentifier();
	}

	/**
	 * Sends an action event with the combined metrics.
	 * 
	 * @param actionName
	 * @param maps
	 */
	public void trackAction(String actionName, Map<String, Object>... maps) {
		// Keys from later maps replace the same keys from earlier ones.
		Map<String, Object> combinedMap = combineMetrics(maps);
		DpsLog.d(DpsLogCategory.ANALYTICS, "ACTION:%s, data:%s", actionName, printHashMap(combinedMap));
		sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, actionName, combinedMap));
	}

	/**
	 * Sends a state event with the combined metrics.
	 * 
	 * @param stateName
	 * @param pageName
	 * @param maps
	 */
	public void trackState(String stateName, String pageName, Map<String, Object>... maps) {
		Map<String, Object> dataToSend = combineMetrics(maps);
		// These two keys are put after combining, so they always replace same-named keys from the
		// passed maps.
		dataToSend.put("dps.state", stateName);
		dataToSend.put("dps.event", stateName);
		DpsLog.d(DpsLogCategory.ANALYTICS, "STATE:%s, PAGENAME: %s, data:%s", stateName, pageName, printHashMap(dataToSend));
		sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.STATE, pageName, dataToSend));
	}

	public void trackMedia(String eventName, Map<String, Object>... maps) {
		Map<String, Object> combinedMap = combineMetrics(maps);
		DpsLog.d(DpsLogCategory.ANALYTICS, "MEDIA:%s, data:%s", eventName, printHashMap(combinedMap));
		sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, eventName, combinedMap));
	}

	/**
	  Method for triggering AppLaunch metrics. 
	 *
	 */
	public void trackApplicationLaunched(Context context){
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
		event.context = context;
		sendMessageToLibrary(event);
	}
	
	/**
	  Method for triggering AppResume metrics
	 *
	 */
	public void onActivityResume(Activity activity) {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
		event.activity = activity;
		sendMessageToLibrary(event);
	}

	/**
	  Method for triggering AppPause metrics
	 *
	 */
	public void onActivityPause() {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);
		sendMessageToLibrary(event);
	}

	/**
	  Method for triggering URLClick action
	 *
	 */
	public void trackURLClick(String url, UrlDestination urlDestination, Map<String, Object>... maps) {
		Map<String, Object> combinedMap = combineMetrics(maps);
		// combineMetrics returns null only when the maps array itself is null. Calling with no
		// maps gives an empty map, so the default "dps.rich.type" is not added.
		if (combinedMap == null) {
			combinedMap = new ConcurrentHashMap<String, Object>();
			combinedMap.put("dps.rich.type", OverlayType.APPLICATION);
		}
		combinedMap.put("dps.rich.url", url);
		combinedMap.put("dps.rich.destination", urlDestination);
		trackAction("URLClick", combinedMap);
	}

	/**
	 * Private method for sending messages to Analytics library. Creates the
	 * event handler if it is not created yet.
	 * 
	 * @param event
	 *            Event to be send to the library
	 */
	private void sendMessageToLibrary(AnalyticsEvent event) {
		// The lock covers only the lazy creation, so concurrent first events still create a single
		// handler.
		synchronized (this._handlerLock) {
			if (!this._isHandlerInitialized) {
				this._analyticsHandler = new AnalyticsEventHandler();
				this._isHandlerInitialized = true;
			}
		}

		Message msg = new Message();
		msg.what = 1;
		msg.obj = event;

		// dispatchMessage handles the message on the calling thread without queuing it. The event
		// is processed before this method returns.
		this._analyticsHandler.dispatchMessage(msg);
	}

	/**
	 * Combines data from passed maps of metrics into a new map, in order
	 * as they are provided.
	 * Returns null if no array of maps is passed.
	 */
	public static Map<String, Object> combineMetrics(Map<String, Object>... args) {
		// Maps are merged in argument order and later values win. For example, {a:1,b:2} and {b:3}
		// give {a:1,b:3}. ConcurrentHashMap rejects null keys and values, so a null entry or a
		// null map in args throws.
		Map<String, Object> result = null;
		if (args != null) {
			result = new ConcurrentHashMap<String, Object>();
			for (Map<String, Object> arg : args)
				result.putAll(arg);
		}
		return result;
	}
	
	/**
	 * Debug string sorted by key. For example, {b:3,a:1} prints as "{a:1, b:3, }".
	 */
	private static String printHashMap(Map<String, Object> data) {
		String returnString = "{";
		
		// We are sorting it just for convenience of debugging.
		List<Map.Entry<String, Object>> list = new LinkedList<Map.Entry<String, Object>>(data.entrySet());
		Collections.sort(list, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				return ((Comparable<String>) ((Map.Entry<String, Object>) (o1)).getKey())
				.compareTo(((Map.Entry<String, Object>) (o2)).getKey());
			}
		});
		
		Iterator<Map.Entry<String, Object>> iterator = list.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = (Map.Entry<String, Object>) iterator.next();
			returnString += next.getKey() + ":" + next.getValue() + ", ";
		}
		return returnString + "}";
	}

	/**
	 * This enum is to be used with click on URL's
	 * @see #trackURLClick(String, UrlDestination, Map[]) trackURLClick 
	 *
	 */
	public enum UrlDestination{
		IN_APP_VIEWER ("InAppViewer"),
		IN_DEVICE_BROWSER ("InDeviceBrowser"),
		IN_WEB_VIEWER ("InWebViewer");
		
		private String _destination;
		private UrlDestination(String destination) {
			_destination = destination;
		}
		/**
		 * Map values are rendered through toString, so IN_APP_VIEWER appears as "InAppViewer" in
		 * the debug log.
		 */
		public String toString() {
			return this._destination;
		}
	}
}
