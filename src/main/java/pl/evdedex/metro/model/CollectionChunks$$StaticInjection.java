/*
 * Fills the static dependency fields of CollectionChunks: the HTTP helper, settings service,
 * entity parser and signal factory. attach asks the linker for a binding for each type, keyed by
 * its full class name, and inject then copies each binding's value into the matching static field.
 * CollectionChunks builds its merge signal from the static signal factory whenever an instance is
 * created or deserialized, so inject has to run before any CollectionChunks is constructed.
 */
package pl.evdedex.metro.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.HttpUtils;

/**
 * dagger uses to inject static fields annotated with @Inject, requesting required dependencies
 */
public final class CollectionChunks$$StaticInjection extends StaticInjection {
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<SignalFactory> _signalFactory;

    @Override
    public void attach(Linker linker) {
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("pl.evdedex.metro.utils.HttpUtils",
                CollectionChunks.class, getClass().getClassLoader());
        _settingsService =
                (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService",
                        CollectionChunks.class, getClass().getClassLoader());
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("pl.evdedex.metro.utils.EntityDeliveryServiceParser",
                CollectionChunks.class, getClass().getClassLoader());
        _signalFactory =
                (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.metro.signal.SignalFactory",
                        CollectionChunks.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        // These fields are static and shared by every CollectionChunks instance, so running inject
        // again replaces the helpers for all instances at once.
        CollectionChunks._httpUtils = _httpUtils.get();
        CollectionChunks._settingsService = _settingsService.get();
        CollectionChunks._entityParser = _entityParser.get();
        CollectionChunks._signalFactory = _signalFactory.get();
    }
}
