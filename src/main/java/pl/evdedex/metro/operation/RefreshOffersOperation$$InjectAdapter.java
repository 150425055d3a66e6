/*
 * Dagger binding that fills the injected field of a RefreshOffersOperation built elsewhere. It has
 * no provider, so the operation is constructed by hand and then passed to injectMembers. attach
 * resolves the entitlement service and the Operation members binding. getDependencies reports both
 * so the graph can validate them. injectMembers sets the field and then hands the object to the
 * superclass binding, so fields up the hierarchy are filled too.
 */
package pl.evdedex.metro.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.entitlement.EntitlementService;

public final class RefreshOffersOperation$$InjectAdapter extends Binding<RefreshOffersOperation> implements MembersInjector<RefreshOffersOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RefreshOffersOperation$$InjectAdapter() {
    // The null provide key makes this a members-only binding: it can inject an existing instance
    // but can never create one.
    super(null, "members/pl.evdedex.metro.operation.RefreshOffersOperation", false, RefreshOffersOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.evdedex.metro.entitlement.EntitlementService", RefreshOffersOperation.class, getClass().getClassLoader());
    // The false argument lets Operation have no injected members of its own without failing the
    // link.
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.evdedex.metro.operation.Operation", RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshOffersOperation object) {
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
