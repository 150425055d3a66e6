/*
 * Fills PagedChunk's static collaborators from the dependency graph. attach asks the linker for
 * one binding per static field, and inject then copies each binding's instance into the matching
 * static field, so attach must run before inject.
 */
package pl.evdedex.metro.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.HttpUtils;

/**
 * A static injection for statically injected members of PagedChunk.
 */
public final class PagedChunk$$StaticInjection extends StaticInjection {
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<SignalFactory> _signalFactory;
    private Binding<PersistenceManager> _persistenceManager;

    /**
     * Each request names PagedChunk as the requester and resolves the key through this class's
     * loader.
     */
    @Override
    public void attach(Linker linker) {
	_httpUtils = (Binding<HttpUtils>) linker.requestBinding("pl.evdedex.metro.utils.HttpUtils", PagedChunk.class, getClass()
		.getClassLoader());
	_settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", PagedChunk.class,
		getClass().getClassLoader());
	_entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("pl.evdedex.metro.utils.EntityDeliveryServiceParser",
		PagedChunk.class, getClass().getClassLoader());
	_signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.metro.signal.SignalFactory", PagedChunk.class, getClass()
		.getClassLoader());
	_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.evdedex.metro.persistence.PersistenceManager",
		PagedChunk.class, getClass().getClassLoader());
    }

    /**
     * These are class-wide fields. The field initializer of each new PagedChunk calls
     * _signalFactory.createSignal(), and getDao reads _persistenceManager, so inject must run
     * before any chunk is constructed or getDao is first called.
     */
    @Override
    public void inject() {
	PagedChunk._httpUtils = _httpUtils.get();
	PagedChunk._settingsService = _settingsService.get();
	PagedChunk._entityParser = _entityParser.get();
	PagedChunk._signalFactory = _signalFactory.get();
	PagedChunk._persistenceManager = _persistenceManager.get();
    }
}
