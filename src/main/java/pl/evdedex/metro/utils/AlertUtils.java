package pl.evdedex.metro.utils;

import android.app.AlertDialog;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;

@Singleton
public class AlertUtils {

    @Inject
    public AlertUtils() { }

    /**
     * A dialog needs an activity window, so the builder is made on the activity in front.
     */
    public AlertDialog.Builder createAlertBuilder() {
        return new AlertDialog.Builder(MainApplication.getCurrentActivity());
    }
}
