/*
 * Answers device and environment questions for the rest of the app: identity, screen size and
 * orientation, memory limits, system bar heights, user and accessibility state. Most methods read
 * live values through the application context from MainApplication rather than the injected
 * Resources, so results follow the current configuration. The injected SettingsService and
 * PreferencesService decide the device identifier and the requested orientation. Both orientation
 * setters apply one rule: a value equal to LANDSCAPE, ignoring case, requests user landscape, and
 * anything else requests user portrait.
 */
package pl.evdedex.metro.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.analytics.AnalyticsTracker;
import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.enums.Orientation;

/**
 * Device utility class for Android
 *
 */
@Singleton
public class DeviceUtils {

    /**
     * Memory tiers, each holding a ceiling; HIGH uses Integer.MAX_VALUE so it has no upper bound.
     */
    public enum MemoryProfile {
        LOW(180),
        MEDIUM(240),
        HIGH(Integer.MAX_VALUE);

        private final int _maxMemoryMB;

        MemoryProfile(int maxMemoryMB) {
            _maxMemoryMB = maxMemoryMB;
        }
    }

    @Inject Resources               _resources;
    @Inject AnalyticsTracker        _analyticsTracker;
    @Inject SettingsService         _settingsService;
    @Inject PreferencesService      _preferencesService;

    private MemoryProfile           _memoryProfile          = null;
    private Dimension               _portraitDisplaySpace   = null;
    private Dimension               _landscapeDisplaySpace  = null;

    @Inject
    public DeviceUtils() {}

    /**
     * In preview mode the Android secure ID identifies the device; otherwise the analytics
     * tracking identifier is returned, so the value differs between the two modes on the same
     * device.
     */
    public synchronized String getDeviceId() {
        return (_settingsService.isPreview() ? Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID) : _analyticsTracker.getTrackingIdentifier());
    }

    public boolean isTablet() {

        return MainApplication.getAppContext().getResources().getBoolean(R.bool.is_tablet);
    }

    public String getDeviceName() {

        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);

        String model = Build.MODEL.toLowerCase(Locale.US);

        // Prefixes the manufacturer only when the model lacks it. For example, manufacturer "abc"
        // and model "x1" give "abc x1", while model "abc x1" stays as it is. Both parts are
        // lower-cased first, so the check ignores case.
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }

        return model;
    }

    public float getDeviceDensity() {
        return MainApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    public Orientation getCurrentOrientation() {

        Dimension dimen = getUsableScreenDimensions();

        // A square screen, with width equal to height, counts as PORTRAIT.
        return (dimen.width > dimen.height) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * Set the screen orientation, based on app settings.
     */
    public void setOrientationFromAppSettings(Activity activity) {

        String orientationFromAppSetting;

        // Tablets and phones read separate settings keys, and which one applies comes from the
        // is_tablet resource flag.
        if (isTablet()) {
            orientationFromAppSetting = _settingsService.getString("ScreenOrientation/Tablet");
        }
        else {
            orientationFromAppSetting = _settingsService.getString("ScreenOrientation/Phone");
        }

        // Any value other than LANDSCAPE, including null or an unknown string, falls back to user
        // portrait, since equalsIgnoreCase returns false for null.
        if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationFromAppSetting)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
        else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
    }

    /**
     * Set the screen orientation. In preflight, a stored preflight orientation takes precedence;
     * otherwise the app settings are used.
     */
    public void setOrientationFromPreflightOrientationThenAppSettings(Activity activity) {

        // The stored preflight value is read even outside preflight, where it is then ignored.
        String orientationString = _preferencesService.getString("PreflightOrientation");

        if (!MainApplication.isPreflight()) {

            setOrientationFromAppSettings(activity);
        }
        else {

            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationString)) {

                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            }
            else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientationString)) {

                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
            else {

                // With no stored orientation, or an unrecognised one, the choice defers to the app
                // settings.
                setOrientationFromAppSettings(activity);
            }
        }
    }

    public String getMarketingVersion() {

        String clientVersion = "";

        try {
            clientVersion = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            
            // On lookup failure the error is logged and clientVersion keeps its initial value
            // instead of the exception propagating.
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }

        return clientVersion;
    }

    /**
     * The application identifier running on this device.
     */
    public String getApplicationId() {
        return MainApplication.getAppContext().getPackageName();
    }

    /**
     * The version of the app on this device.
     */
    public String getClientVersion() {
        // Returns a fixed string rather than reading the installed package, so it can differ from
        // getMarketingVersion.
        return "2015.6.0 (7042205)";
    }

    /**
     * The screen dimensions reported by the default display's metrics.
     */
    public Dimension getUsableScreenDimensions() {

        WindowManager windowManager = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();

        // Fills outMetrics in place. The pixel width and height follow the current rotation, which
        // is what lets getCurrentOrientation compare them.
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;

        int height = outMetrics.heightPixels;

        return new Dimension(width, height);
    }

    /**
     * Returns the maximum amount of memory available to app in MB, limited by the large memory class.
     */
    public int getMaxMemory() {
        Runtime rt      = Runtime.getRuntime();
        // Heap limit in whole megabytes, with integer division truncating. For example, 201326592
        // bytes / 1024 / 1024 = 192.
        int maxMemory   = (int) (rt.maxMemory() / 1024 / 1024);

        ActivityManager activityManager = (ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);

        // Takes the smaller of the heap limit and the large memory class, clamped to at least 0.
        // For example, a heap of 192 and a large class of 512 give 192.
        int maxMB = Math.max(0, Math.min(activityManager.getLargeMemoryClass(), maxMemory));

        return maxMB;
    }

    /**
     * Returns the current allocated amount of memory in bytes.
     */
    public int getCurrentMemoryUsage() {

        // Bytes in use on the Java heap: the total the runtime has reserved minus the free part of
        // it.
        long size = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        return (int) size;
    }

    /**
     * Is the current user the primary owner of the device?
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isPrimaryUser() {

        boolean isPrimaryUser = true;

        // Below API 17 this lookup is skipped, so the user is always reported as primary.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {

            UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);

            // Only a nonzero serial number for the current user handle marks a secondary user; a
            // null UserManager leaves the default of true.
            if ((userManager != null) && (userManager.getSerialNumberForUser(android.os.Process.myUserHandle()) != 0)) {

                isPrimaryUser = false;
            }
        }

        return isPrimaryUser;
    }

    /**
     * Get an environment variable.
     * 
     * @param key the name of the variable
     * 
     * @return the value of the variable
     */
    public String getEnv(String key) {
        return System.getenv(key);
    }

    /**
     * Does this device have a soft navigation bar?
     */
    public boolean hasSoftNavigationBar() {

        // The result is the negation of whether the key map reports a HOME key.
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        return !hasBackKey;
    }

    /**
     * Get the soft navigation bar height in pixels, or 0 if there is none.
     */
    public int getSoftNavigationBarHeight() {

        int result = 0;

        if (hasSoftNavigationBar()) {

            Resources resources = MainApplication.getAppContext().getResources();

            // getIdentifier returns 0 when the framework has no such dimension, so the height
            // stays 0 rather than failing.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

            if (resourceId > 0) {

                result = resources.getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * Get the status bar height in pixels.
     */
    public int getStatusBarHeight() {

        int result = 0;

        Resources resources = MainApplication.getAppContext().getResources();

        // Looks up the framework dimension by name; a missing resource yields identifier 0 and a
        // result of 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Get the action bar height in pixels.
     */
    public int getActionBarHeight(Activity activity) {

        int result = 0;

        TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(new int[]{ R.attr.actionBarSize });

        // Index 0 is the only requested attribute, actionBarSize; if the theme doesn't define it,
        // the default 0 is returned.
        result =  (int) styledAttributes.getDimension(0, 0);

        // The TypedArray must be recycled after use so the framework can reuse it.
        styledAttributes.recycle();

        return result;
    }

    /**
     * Relevant only to devices running kitkat or higher. Do we expect the activity
     * to go immersive mode? Does not actually indicate if the activity is currently immersive.
     */
    public boolean isImmersiveModeEnabled() {

        // True only on KITKAT or later, and only when hasSoftNavigationBar holds.
        return hasSoftNavigationBar() && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT);
    }

    /**
     * Get the accessibility manager
     */
    public AccessibilityManager getAccessibilityManager() {

        AccessibilityManager am = (AccessibilityManager) MainApplication.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);

        return am;
    }

    /**
     * Is Talkback enabled
     */
    public boolean isTalkbackEnabled() {

        // Talkback is taken to be on only when accessibility is enabled and touch exploration is
        // active.
        return getAccessibilityManager().isEnabled() && getAccessibilityManager().isTouchExplorationEnabled();
    }
}
