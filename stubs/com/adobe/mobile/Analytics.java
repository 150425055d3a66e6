// Stand-in for the analytics SDK's Analytics class, which is not part of this build. It has only the
// members the app calls, logs each call and sends nothing.
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public final class Analytics {
    static final String TAG = "AnalyticsStandIn";

    /** One identifier for the life of the process. */
    private static final String TRACKING_IDENTIFIER = UUID.randomUUID().toString();

    private Analytics() {
    }

    public static String getTrackingIdentifier() {
        return TRACKING_IDENTIFIER;
    }

    public static void setPrivacyStatus(boolean optedIn) {
        Log.d(TAG, "setPrivacyStatus " + optedIn);
    }

    public static void trackAction(String action, Map<String, Object> data) {
        Log.d(TAG, "trackAction " + action + " " + data);
    }

    public static void trackState(String state, Map<String, Object> data) {
        Log.d(TAG, "trackState " + state + " " + data);
    }

    public static void setContext(Context context) {
        Log.d(TAG, "setContext " + context);
    }

    public static void collectLifecycleData(Activity activity, Map<String, Object> contextData) {
        Log.d(TAG, "collectLifecycleData " + activity + " " + contextData);
    }

    public static void pauseCollectingLifecycleData() {
        Log.d(TAG, "pauseCollectingLifecycleData");
    }
}
