/*
 * Dagger binding for ArticleEvents, registered as a singleton, that resolves the AnalyticsTracker,
 * CollectionEvents and ReferralMetrics bindings in attach and copies their current instances into
 * the matching fields. get creates the object through the empty constructor and then calls
 * injectMembers, so a provided ArticleEvents has all three fields set. getDependencies lists the
 * same three bindings so the linker resolves them before any is read.
 */
package pl.evdedex.metro.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.analytics.metrics.ReferralMetrics;

public final class ArticleEvents$$InjectAdapter extends Binding<ArticleEvents> implements MembersInjector<ArticleEvents>, Provider<ArticleEvents> {
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<AnalyticsTracker> _tracker;

  public ArticleEvents$$InjectAdapter() {
    super("pl.evdedex.metro.analytics.ArticleEvents", "members/pl.evdedex.metro.analytics.ArticleEvents", true, ArticleEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("pl.evdedex.metro.analytics.AnalyticsTracker", ArticleEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pl.evdedex.metro.analytics.CollectionEvents", ArticleEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("pl.evdedex.metro.analytics.metrics.ReferralMetrics", ArticleEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
  }

  @Override
  public ArticleEvents get() {
    ArticleEvents result = new ArticleEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleEvents object) {
    // Values are read from the attached bindings at injection time, so injecting before attach
    // would fail on a null binding field.
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
  }
}
