/*
 * Moves between the preflight screens through one helper. The helper builds an explicit intent,
 * optionally adds FLAG_ACTIVITY_CLEAR_TOP and optionally finishes the caller. Login and drawer
 * clear back to an existing instance and close the current screen. Profile and collection are
 * pushed on top, so back returns to the caller.
 */
package pl.evdedex.metro.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import pl.evdedex.metro.collectionview.CollectionActivity;

public class PreflightNavigator {
    private static void launchActivity(Activity currentActivity, Class<?> activityToLaunch, boolean clearStack, boolean finishCurrentActivity) {
        // The application context only supplies the package for the explicit intent. The activity
        // is still started through the current activity, so the intent needs no new-task flag.
        Context context = currentActivity.getApplicationContext();
        Intent intent = new Intent(context, activityToLaunch);

        if (clearStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        currentActivity.startActivity(intent);

        if (finishCurrentActivity) {
            currentActivity.finish();
        }
    }

    public static void goToLoginActivity(Activity currentActivity) {
        PreflightNavigator.launchActivity(currentActivity, PreflightLoginActivity.class, true, true);
    }

    public static void goToDrawerActivity(Activity currentActivity) {
        PreflightNavigator.launchActivity(currentActivity, PreflightDrawerActivity.class, true, true);
    }

    public static void goToProfileActivity(Activity currentActivity) {
        PreflightNavigator.launchActivity(currentActivity, PreflightProfileActivity.class, false, false);
    }

    public static void goToCollectionActivity(Activity currentActivity) {
        PreflightNavigator.launchActivity(currentActivity, CollectionActivity.class, false, false);
    }
}
