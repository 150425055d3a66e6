/*
 * Lets Dagger's runtime graph build and fill a PreflightModel. attach is called first and looks up
 * a binding for each of the six injected collaborators by its fully qualified type name.
 * getDependencies then reports those bindings so the linker can resolve them. After linking, get
 * constructs a model, and injectMembers copies a value from each binding into the model's
 * package-visible fields. The static SignalFactory field is filled separately by the static
 * injection class.
 */
package pl.evdedex.metro.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.utils.AmasParser;
import pl.evdedex.metro.utils.HttpUtils;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * A binding for {@link PreflightModel}'s constructor and members.
 */
public final class PreflightModel$$InjectAdapter extends Binding<PreflightModel>
        implements MembersInjector<PreflightModel>, Provider<PreflightModel> {
    /**
     * One linked binding per injected instance field of PreflightModel. All six stay null until
     * attach runs, so get and injectMembers work only after linking.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<HttpUtils> _httpUtils;
    private Binding<AmasParser> _amasParser;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<PreferencesService> _preferencesService;

    public PreflightModel$$InjectAdapter() {
        // The first key is the provide key and the second, with the members/ prefix, is the
        // members-injection key. The true flag marks the binding as a singleton, matching
        // @Singleton on PreflightModel, and PreflightModel.class is recorded as the type that
        // required it.
        super("pl.evdedex.metro.preflightview.PreflightModel", "members/pl.evdedex.metro.preflightview.PreflightModel", true, PreflightModel.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each request names the requiring class for error reporting and uses this adapter's class
        // loader. The string keys must match the types' fully qualified names exactly, or the
        // lookup fails at link time.
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", PreflightModel.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>)linker.requestBinding("pl.evdedex.metro.utils.HttpUtils", PreflightModel.class, getClass().getClassLoader());
        _amasParser = (Binding<AmasParser>)linker.requestBinding("pl.evdedex.metro.utils.AmasParser", PreflightModel.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>)linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", PreflightModel.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>)linker.requestBinding("pl.evdedex.metro.model.factory.EntityFactory", PreflightModel.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>)linker.requestBinding("pl.evdedex.metro.utils.PreferencesService", PreflightModel.class, getClass().getClassLoader());
    }

    /**
     * Append the bindings that are required to be injected and annotated elements, if any, to the
     * supplied sets.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only members bindings are added because PreflightModel is built with its no-argument
        // constructor, so nothing goes into getBindings.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_amasParser);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_preferencesService);
    }

    /**
     * Injects a new instance of {@link PreflightModel} by linking() all the injectable elements.
     */
    @Override
    public PreflightModel get() {
        // The constructor already asks the application graph to inject the new instance, and
        // injectMembers then assigns the six fields again from the bindings linked here.
        PreflightModel result = new PreflightModel();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the supplied instance's injectable elements by linking() their dependencies.
     */
    @Override
    public void injectMembers(PreflightModel object) {
        // Each get returns whatever its own binding provides, so whether a collaborator is shared
        // is decided by that binding, not by this adapter.
        object._executor = _executor.get();
        object._httpUtils = _httpUtils.get();
        object._amasParser = _amasParser.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._preferencesService = _preferencesService.get();
    }
}
