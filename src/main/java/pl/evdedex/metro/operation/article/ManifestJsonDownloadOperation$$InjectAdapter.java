/*
 * Dagger members-injection binding for ManifestJsonDownloadOperation. attach resolves the
 * EntitlementService binding and the members binding of AbstractArticleDownloadOperation.
 * getDependencies reports both for linking. injectMembers assigns the entitlement service and then
 * delegates to the superclass binding, which fills in the fields the download base declares. The
 * binding fields stay null until attach has run.
 */
package pl.evdedex.metro.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.entitlement.EntitlementService;

/**
 * A {@link dagger.internal.Binding} for members injection of {@link ManifestJsonDownloadOperation}.
 */
public final class ManifestJsonDownloadOperation$$InjectAdapter
    extends Binding<ManifestJsonDownloadOperation>
    implements MembersInjector<ManifestJsonDownloadOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<AbstractArticleDownloadOperation> supertype;

  public ManifestJsonDownloadOperation$$InjectAdapter() {
    super(null, "members/pl.evdedex.metro.operation.article.ManifestJsonDownloadOperation", false, ManifestJsonDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("pl.evdedex.metro.entitlement.EntitlementService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    // The "members/" key requests field injection for the abstract base, not a provider of
    // instances.
    supertype = (Binding<AbstractArticleDownloadOperation>)linker.requestBinding("members/pl.evdedex.metro.operation.article.AbstractArticleDownloadOperation", ManifestJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestJsonDownloadOperation object) {
    object._entitlementService = _entitlementService.get();
    // Runs after the own field is set, so the base's injected fields are filled in on the same
    // object last.
    supertype.injectMembers(object);
  }

}
