/*
 * Supplies CollectionEvents objects to the Dagger object graph. attach looks up the bindings for
 * AnalyticsTracker and ReferralMetrics by key. getDependencies reports both as member-injection
 * dependencies. get builds an instance and fills both fields through injectMembers. attach has to
 * run before get or injectMembers, because both binding fields stay null until then.
 */
package pl.evdedex.metro.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.analytics.metrics.ReferralMetrics;

/**
 * A binding for {@link pl.evdedex.metro.analytics.CollectionEvents}.
 */
@SuppressWarnings("all")
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents> implements MembersInjector<CollectionEvents>, Provider<CollectionEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<ReferralMetrics> _referralMetrics;

  public CollectionEvents$$InjectAdapter() {
    // The arguments are the provide key, the members key, a singleton flag and the class that
    // needs the binding; true matches the @Singleton annotation on CollectionEvents.
    super("pl.evdedex.metro.analytics.CollectionEvents", "members/pl.evdedex.metro.analytics.CollectionEvents", true, CollectionEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("pl.evdedex.metro.analytics.AnalyticsTracker", CollectionEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("pl.evdedex.metro.analytics.metrics.ReferralMetrics", CollectionEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
  }

  @Override
  public CollectionEvents get() {
    CollectionEvents result = new CollectionEvents();
    // The no-argument constructor leaves both injected fields null, so the instance is only usable
    // once this call has filled them.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionEvents object) {
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
  }

}
