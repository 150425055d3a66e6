package pl.evdedex.metro.model.factory;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.configuration.SettingsService;

/**
 * A binding for {@link EntityFactory}'s members.
 */
public final class EntityFactory$$InjectAdapter extends Binding<EntityFactory> implements MembersInjector<EntityFactory>, Provider<EntityFactory> {
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<SettingsService> _settingsService;

  public EntityFactory$$InjectAdapter() {
    // Arguments are the provide key, the members key, singleton true to match @Singleton on
    // EntityFactory, and the requiring class. The keys must equal the fully qualified class name.
    super("pl.evdedex.metro.model.factory.EntityFactory", "members/pl.evdedex.metro.model.factory.EntityFactory", true, EntityFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are resolved by key string. attach must run before get or injectMembers, otherwise
    // these fields are still null.
    _applicationGraph = (Binding<ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", EntityFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", EntityFactory.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's member dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member dependencies. None are constructor dependencies because the constructor
    // takes no arguments.
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_settingsService);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override
  public EntityFactory get() {
    EntityFactory result = new EntityFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance.
   */
  @Override
  public void injectMembers(EntityFactory object) {
    object._applicationGraph = _applicationGraph.get();
    object._settingsService = _settingsService.get();
  }

}
