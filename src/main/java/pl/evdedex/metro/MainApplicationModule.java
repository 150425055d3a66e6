package pl.evdedex.metro;

import android.content.Context;
import android.content.res.Resources;

import javax.inject.Singleton;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;
import pl.evdedex.metro.analytics.metrics.ReferralMetrics;
import pl.evdedex.metro.auth.AuthenticationProvider;
import pl.evdedex.metro.entitlement.EntitlementService;

/**
 * The application's Dagger module. Its lists (the injected classes and the static injections) are
 * in MainApplicationModule$$ModuleAdapter. The other services come from their @Inject
 * constructors and fields.
 */
@Module(complete = false, library = true)
public class MainApplicationModule {
    private final MainApplication _application;

    public MainApplicationModule(MainApplication application) {
        _application = application;
    }

    @Provides
    Context provideContext() {
        return _application;
    }

    @Provides
    Resources provideResources() {
        return _application.getResources();
    }

    @Provides
    ObjectGraph provideObjectGraph() {
        return _application.getApplicationGraph();
    }

    /** The entitlement service is the authentication provider. */
    @Provides
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        return entitlementService;
    }

    @Provides
    @Singleton
    ReferralMetrics provideReferralMetrics() {
        return new ReferralMetrics();
    }
}
