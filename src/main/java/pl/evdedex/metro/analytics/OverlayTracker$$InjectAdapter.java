/*
 * Fills the AnalyticsTracker field of an existing OverlayTracker; it provides no instances, so the
 * provide key is null and the singleton flag is false. OverlayTracker asks for injection itself
 * from its constructor. attach must look up the tracker binding before injectMembers runs.
 */
package pl.evdedex.metro.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link pl.evdedex.metro.analytics.OverlayTracker}.
 */
@SuppressWarnings("all")
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<AnalyticsTracker> _tracker;

  public OverlayTracker$$InjectAdapter() {
    super(null, "members/pl.evdedex.metro.analytics.OverlayTracker", false, OverlayTracker.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("pl.evdedex.metro.analytics.AnalyticsTracker", OverlayTracker.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
  }

  @Override
  public void injectMembers(OverlayTracker object) {
    object._tracker = _tracker.get();
  }

}
