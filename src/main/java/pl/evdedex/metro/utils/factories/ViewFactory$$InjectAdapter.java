/*
 * Dagger binding that builds ViewFactory and fills its seven injected fields. attach() must run
 * first: it asks the linker for one binding per field type, keyed by class name. getDependencies()
 * then reports all seven as members-injection dependencies and none as constructor dependencies,
 * because the constructor takes no arguments. get() constructs the factory and passes it to
 * injectMembers(), which copies each binding's value straight into the package-private fields.
 */
package pl.evdedex.metro.utils.factories;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.collectionview.pinning.PinManager;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * A binding representing a constructor for {@code ViewFactory}.
 *
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements MembersInjector<ViewFactory>, Provider<ViewFactory> {
    /**
     * These are null until attach() runs; get() and injectMembers() dereference them, so calling
     * either one earlier throws a NullPointerException.
     */
    private Binding<EntitlementService> _entitlementService;
    private Binding<AuthenticationModel> _authModel;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SettingsService> _settingsService;
    private Binding<PinManager> _pinManager;
    private Binding<CollectionEvents> _collectionEvents;

    public ViewFactory$$InjectAdapter() {
        super("pl.evdedex.metro.utils.factories.ViewFactory", "members/pl.evdedex.metro.utils.factories.ViewFactory", true, ViewFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        // ViewFactory.class is passed as the requiring type, and the adapter's own class loader is
        // used to load the bound class.
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.evdedex.metro.entitlement.EntitlementService", ViewFactory.class, getClass().getClassLoader());
        _authModel = (Binding<AuthenticationModel>) linker.requestBinding("pl.evdedex.metro.auth.AuthenticationModel", ViewFactory.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.ThreadUtils", ViewFactory.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", ViewFactory.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", ViewFactory.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding("pl.evdedex.metro.collectionview.pinning.PinManager", ViewFactory.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pl.evdedex.metro.analytics.CollectionEvents", ViewFactory.class, getClass().getClassLoader());

    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven go into the members set; getBindings stays empty because construction needs
        // nothing.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_authModel);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_collectionEvents);

    }

    @Override
    public ViewFactory get() {
        ViewFactory result = new ViewFactory();
        // The fields are set only after the constructor returns, so the constructor must not read
        // them.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ViewFactory object) {
        // Each get() may return a shared instance or a new one, depending on how that binding is
        // scoped.
        object._entitlementService = _entitlementService.get();
        object._authModel = _authModel.get();
        object._threadUtils = _threadUtils.get();
        object._executor = _executor.get();
        object._settingsService = _settingsService.get();
        object._pinManager = _pinManager.get();
        object._collectionEvents = _collectionEvents.get();

    }
}
