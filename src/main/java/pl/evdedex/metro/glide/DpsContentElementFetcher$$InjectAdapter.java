/*
 * Dependency-injection binding that fills the one injected field of DpsContentElementFetcher.
 * attach resolves the key generator binding from the linker, getDependencies reports that binding,
 * and injectMembers then copies its value into the fetcher.
 */
package pl.evdedex.metro.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher> implements MembersInjector<DpsContentElementFetcher> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

  public DpsContentElementFetcher$$InjectAdapter() {
    // A null provide key with only a members key means the graph injects into fetchers but never
    // builds them, and false marks the binding as not a singleton.
    super(null, "members/pl.evdedex.metro.glide.DpsContentElementFetcher", false, pl.evdedex.metro.glide.DpsContentElementFetcher.class);
  }

  @Override
  public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("pl.evdedex.metro.glide.DpsSafeKeyGenerator", pl.evdedex.metro.glide.DpsContentElementFetcher.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
  }

  @Override
  public void injectMembers(DpsContentElementFetcher object) {
    // attach must have run first, because until then _safeKeyGenerator is null.
    object._safeKeyGenerator = _safeKeyGenerator.get();
  }

}
