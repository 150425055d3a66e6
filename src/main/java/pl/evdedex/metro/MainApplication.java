package pl.evdedex.metro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import dagger.ObjectGraph;
import pl.evdedex.metro.analytics.AnalyticsTracker;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.model.preflight.MasterAccount;
import pl.evdedex.metro.model.preflight.PreflightPublication;
import pl.evdedex.metro.utils.ActivityLifecycleService;
import pl.evdedex.metro.utils.PreferencesService;

/**
 * The application: owns the object graph (Dagger 1) and the app-wide state (current activity,
 * current publication).
 */
public class MainApplication extends Application {
    private static MainApplication _application;
    private static Activity _currentActivity;
    private static boolean _isFirstActivityLaunch = true;
    private static UnversionedReference<Publication> _publication;
    /** The preflight publication (pref "PreflightPublication") that _publication was made for. */
    private static String _preflightPublicationId;

    private ObjectGraph _applicationGraph;

    @Inject SettingsService _settingsService;
    @Inject PreferencesService _preferencesService;
    @Inject EntityFactory _entityFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject AnalyticsTracker _analyticsTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: classes read getAppContext() in static initialisers.
        _application = this;
        _currentActivity = null;
        _isFirstActivityLaunch = true;
        _publication = null;
        _preflightPublicationId = null;

        _applicationGraph = ObjectGraph.create(new MainApplicationModule(this));
        _applicationGraph.injectStatics();
        _applicationGraph.inject(this);

        registerActivityLifecycleCallbacks(_activityLifecycleService);
        _analyticsTracker.trackApplicationLaunched(this);
    }

    public static MainApplication getApplication() {
        return _application;
    }

    /** The application itself (callers cast it to MainApplication). */
    public static Context getAppContext() {
        return _application;
    }

    public ObjectGraph getApplicationGraph() {
        return _applicationGraph;
    }

    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        _currentActivity = activity;
    }

    public static boolean getIsFirstActivityLaunch() {
        return _isFirstActivityLaunch;
    }

    public static void setIsFirstActivityLaunch(boolean isFirstActivityLaunch) {
        _isFirstActivityLaunch = isFirstActivityLaunch;
    }

    public static String getResourceString(int resId) {
        return _application.getString(resId);
    }

    /** The publishers' previewer (the "Preflight" setting). */
    public static boolean isPreflight() {
        return _application._settingsService.isPreflight();
    }

    /**
     * The publication the app shows. At first a shell publication (refreshed by the collection
     * view) from the ProjectId and PublicationHref settings, or, in preflight, from the project
     * chosen there (pref "PreflightPublication" holds its id; a new choice gives a new publication).
     * A reference stored by an earlier run is reused.
     */
    public static synchronized UnversionedReference<Publication> getPublication() {
        MainApplication app = _application;
        String preflightPublicationId = isPreflight() ? app._preferencesService.getString("PreflightPublication") : null;
        if (_publication == null || (preflightPublicationId != null && !preflightPublicationId.equals(_preflightPublicationId))) {
            String publicationId = app._settingsService.getProjectId();
            String href = app._settingsService.getPublicationHref();
            List<MasterAccount> accounts = preflightPublicationId != null ? app._entityFactory.getPreflightMasterAccounts() : null;
            for (MasterAccount account : accounts != null ? accounts : Collections.<MasterAccount>emptyList()) {
                for (PreflightPublication publication : account.getPublications()) {
                    if (preflightPublicationId.equals(publication.getId())) {
                        publicationId = publication.getId();
                        href = publication.getHref();
                    }
                }
            }
            _preflightPublicationId = preflightPublicationId;
            _publication = app._entityFactory.getOrCreateUnversionedReference("urn:" + publicationId,
                    app._entityFactory.createPublication(publicationId, href));
        }
        return _publication;
    }

    /** Replaces the current publication (sideloaded content). */
    public static synchronized void setPublication(UnversionedReference<Publication> publication) {
        _publication = publication;
    }
}
