/*
 * Supplies and injects CollectionViewUtils for the dependency-injection graph. attach looks up
 * bindings for its four injected services, and getDependencies reports them as member-injection
 * dependencies. get builds an instance with the no-argument constructor and then fills its fields.
 * attach must run before get or injectMembers, because the binding fields stay null until then.
 */
package pl.evdedex.metro.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

public final class CollectionViewUtils$$InjectAdapter extends Binding<CollectionViewUtils> implements MembersInjector<CollectionViewUtils>, Provider<CollectionViewUtils> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;

  public CollectionViewUtils$$InjectAdapter() {
    // The first key provides instances and the members/ key injects fields into an existing
    // object; true marks the binding as a singleton, matching the @Singleton annotation on the
    // class.
    super("pl.evdedex.metro.collectionview.controller.CollectionViewUtils", "members/pl.evdedex.metro.collectionview.controller.CollectionViewUtils", true, CollectionViewUtils.class);
  }

  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", CollectionViewUtils.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pl.evdedex.metro.model.factory.EntityFactory", CollectionViewUtils.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", CollectionViewUtils.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.evdedex.metro.entitlement.EntitlementService", CollectionViewUtils.class, getClass().getClassLoader());
  }

  /**
   * Every dependency goes into injectMembersBindings and none into getBindings, because
   * construction takes no arguments and all four services arrive through fields.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entitlementService);
  }

  @Override public CollectionViewUtils get() {
    CollectionViewUtils result = new CollectionViewUtils();
    injectMembers(result);
    return result;
  }

  /**
   * Assigns the package-private fields directly, so this class must stay in the same package as
   * CollectionViewUtils.
   */
  @Override public void injectMembers(CollectionViewUtils object) {
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
    object._settingsService = _settingsService.get();
    object._entitlementService = _entitlementService.get();
  }
}
