/*
 * Passes Application activity callbacks on to the app: each resume goes first to the
 * AnalyticsTracker and then out through a signal that other code subscribes to via
 * getActivityResumedSignal, while each pause goes only to the tracker.
 */
package pl.evdedex.metro.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.analytics.AnalyticsTracker;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;

/**
 * Registered with the Application (MainApplication.onCreate); tells its handlers, on the main
 * thread, about every activity that resumes, and the analytics tracker about resumes and pauses.
 */
@Singleton
public class ActivityLifecycleService implements Application.ActivityLifecycleCallbacks {
    @Inject AnalyticsTracker _analyticsTracker;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;

    @Inject
    public ActivityLifecycleService(SignalFactory signalFactory) {
        // The service creates and keeps the only SignalImpl that can dispatch. Callers get it as a
        // plain Signal, which lets them add and remove handlers but not dispatch.
        _activityResumedSignal = signalFactory.createSignal();
    }

    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The tracker is told before the handlers run, so a handler that throws cannot stop the
        // resume from being recorded.
        _analyticsTracker.onActivityResume(activity);
        _activityResumedSignal.dispatch(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        _analyticsTracker.onActivityPause();
    }

    // Only resumes and pauses are reported.
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
