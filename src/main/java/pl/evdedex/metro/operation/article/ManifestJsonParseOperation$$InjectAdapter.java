/*
 * Dagger members-injection binding for ManifestJsonParseOperation. attach asks the linker for four
 * service bindings: HttpUtils, SettingsService, EntityFactory and PurgeManager. It also requests
 * the members binding of the Operation base. getDependencies adds all five to the injection set so
 * the graph links them before use. injectMembers copies one instance from each service binding
 * into the matching field of the operation, then lets the supertype binding inject the fields
 * Operation declares. Until attach has run, every binding field here is null, and injectMembers
 * would fail on the first get.
 */
package pl.evdedex.metro.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.purge.PurgeManager;
import pl.evdedex.metro.utils.HttpUtils;

/**
 * A {@link dagger.internal.Binding} for members injection of {@link ManifestJsonParseOperation}.
 */
public final class ManifestJsonParseOperation$$InjectAdapter
    extends Binding<ManifestJsonParseOperation>
    implements MembersInjector<ManifestJsonParseOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<PurgeManager> _purgeManager;
  /**
   * Raw Operation type, matching the raw supertype binding requested below.
   */
  private Binding<Operation> supertype;

  public ManifestJsonParseOperation$$InjectAdapter() {
    super(null, "members/pl.evdedex.metro.operation.article.ManifestJsonParseOperation", false, ManifestJsonParseOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("pl.evdedex.metro.utils.HttpUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", ManifestJsonParseOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("pl.evdedex.metro.model.factory.EntityFactory", ManifestJsonParseOperation.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("pl.evdedex.metro.operation.purge.PurgeManager", ManifestJsonParseOperation.class, getClass().getClassLoader());
    // A "members/" key, so this resolves the base class's field injector and not a provider of
    // Operation objects.
    supertype = (Binding<Operation>)linker.requestBinding("members/pl.evdedex.metro.operation.Operation", ManifestJsonParseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_purgeManager);
    // Every binding goes into injectMembersBindings and none into getBindings, since this binding
    // injects fields and never constructs an instance.
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestJsonParseOperation object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._purgeManager = _purgeManager.get();
    // Subclass fields are assigned first, then the base's, on the same instance.
    supertype.injectMembers(object);
  }

}
