/*
 * Base activity that logs each lifecycle callback with the class name and hex identity hash, so
 * separate instances of one class can be told apart in the log. It keeps MainApplication's
 * current-activity reference on the resumed activity: onResume registers this instance, and
 * onPause and onDestroy clear it only if it is still the registered one. It also tracks whether it
 * is paused, and it passes activity results and teardown to the injected PurchasingService.
 */
package pl.evdedex.metro.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.purchasing.PurchasingService;

/**
 * Base class that all activities should base from to enable general capability across the
 * application.
 */
public abstract class DpsActivity extends AppCompatActivity {

    /**
     * Set by the members injector, not the constructor. It stays null if the activity is never
     * injected, hence the null checks before use.
     */
    @Inject PurchasingService _purchasingService;

    private boolean _isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onStart();
    }

    @Override
    protected void onResume() {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onResume();

        // Set after super.onResume returns, so during the superclass call isPaused still reports
        // the previous state.
        _isPaused = false;

        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing());

        // When activity A starts B, A's onPause runs before B's onResume. Clearing here and
        // registering in onResume therefore keeps the reference on the resumed activity.
        clearReferences();

        super.onPause();

        _isPaused = true;
    }

    @Override
    protected void onStop() {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isChangingConfigurations());

        super.onStop();
    }

    @Override
    protected void onRestart() {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onRestart();
    }

    @Override
    protected void onDestroy() {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());

        clearReferences();

        super.onDestroy();

        if (_purchasingService != null) {
            // Pending purchases are cancelled whenever the activity is destroyed, including during
            // configuration changes.
            _purchasingService.cancelPurchases();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newconfig) {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onConfigurationChanged(newconfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());

        super.onActivityResult(requestCode, resultCode, data);

        if (_purchasingService != null) {
            // Purchase flows return through onActivityResult, so results go on to the purchasing
            // service after the superclass has handled them.
            _purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     * Clears all references to the activity in order to avoid leaks.
     */
    private void clearReferences() {

        Activity currActivity = MainApplication.getCurrentActivity();

        // The equality check keeps one activity from clearing a reference that another activity
        // has already registered.
        if (this.equals(currActivity)) {
            MainApplication.setCurrentActivity(null);
        }
    }

    /**
     * Is the activity currently paused.
     */
    public boolean isPaused() {
        return _isPaused;
    }
}
