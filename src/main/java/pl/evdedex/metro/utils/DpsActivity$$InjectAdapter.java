/*
 * Injects the PurchasingService field of DpsActivity instances. It only performs members injection
 * and cannot create an activity, since the provide key passed to the superclass is null and the
 * singleton flag is false. attach must resolve the binding before injectMembers reads it.
 */
package pl.evdedex.metro.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.purchasing.PurchasingService;

public final class DpsActivity$$InjectAdapter extends Binding<DpsActivity> implements MembersInjector<DpsActivity> {

  private Binding<PurchasingService> _purchasingService;

  public DpsActivity$$InjectAdapter() {
    super(null, "members/pl.evdedex.metro.utils.DpsActivity", false, DpsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("pl.evdedex.metro.purchasing.PurchasingService", DpsActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);
  }

  @Override
  public void injectMembers(DpsActivity object) {
    object._purchasingService = _purchasingService.get();
  }

}
