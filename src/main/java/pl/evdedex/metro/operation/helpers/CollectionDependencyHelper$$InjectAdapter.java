/*
 * Dagger binding that builds CollectionDependencyHelper and fills in its five injected fields.
 * attach resolves each dependency from the linker by class-name key, and getDependencies reports
 * them all as members-injection dependencies. get then calls the no-argument constructor and hands
 * the instance to injectMembers, which copies in each binding's current value. attach must run
 * before get or injectMembers, because the binding fields stay null until then.
 */
package pl.evdedex.metro.operation.helpers;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.HttpUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

public final class CollectionDependencyHelper$$InjectAdapter extends Binding<CollectionDependencyHelper>
        implements MembersInjector<CollectionDependencyHelper>, Provider<CollectionDependencyHelper> {
    /**
     * Set by attach; each field is read by injectMembers to supply the helper field of the same
     * name.
     */
    private Binding<EntityFactory> _entityFactory;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<BackgroundExecutor> _executor;
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;

    public CollectionDependencyHelper$$InjectAdapter() {
        // The arguments are the provide key, the members key, the singleton flag (true, matching
        // the class's @Singleton) and the class the binding is required by.
        super("pl.evdedex.metro.operation.helpers.CollectionDependencyHelper", "members/pl.evdedex.metro.operation.helpers.CollectionDependencyHelper", true, CollectionDependencyHelper.class);
    }

    /**
     * Requests the bindings for the injected fields.
     */
    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names, and CollectionDependencyHelper.class is passed as
        // the type requiring the binding. The adapter's own class loader is used to find the
        // binding.
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("pl.evdedex.metro.utils.EntityDeliveryServiceParser", CollectionDependencyHelper.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pl.evdedex.metro.model.factory.EntityFactory", CollectionDependencyHelper.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", CollectionDependencyHelper.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", CollectionDependencyHelper.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("pl.evdedex.metro.utils.HttpUtils", CollectionDependencyHelper.class, getClass().getClassLoader());
    }

    /**
     * Contributes the members injection dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five bindings go into the members-injection set and none into getBindings, because
        // the constructor takes no arguments.
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_httpUtils);
    }

    /**
     * Returns a new instance with all injected fields set.
     */
    @Override
    public CollectionDependencyHelper get() {
        // The instance is created empty, and its fields are filled in only by the injectMembers
        // call below.
        CollectionDependencyHelper result = new CollectionDependencyHelper();
        injectMembers(result);
        return result;
    }

    /**
     * Injects dependencies into the fields of {@code object}.
     */
    @Override
    public void injectMembers(CollectionDependencyHelper object) {
        // Direct assignment works because the helper's fields are package-private and this adapter
        // is in the same package.
        object._entityParser = _entityParser.get();
        object._entityFactory = _entityFactory.get();
        object._executor = _executor.get();
        object._settingsService = _settingsService.get();
        object._httpUtils = _httpUtils.get();
    }
}
