/*
 * Dagger binding for AnalyticsTracker. It is created with the singleton flag set, so the graph
 * hands out one shared tracker, and it both provides new instances and fills the three injected
 * fields of existing ones. The linker calls attach first to look up the bindings for AlertUtils,
 * PreferencesService and SettingsService. getDependencies then reports them as member-injection
 * dependencies, and get builds the object with the empty constructor and passes it to
 * injectMembers.
 */
package pl.evdedex.metro.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.utils.AlertUtils;
import pl.evdedex.metro.utils.PreferencesService;

public final class AnalyticsTracker$$InjectAdapter extends Binding<AnalyticsTracker> implements MembersInjector<AnalyticsTracker>, Provider<AnalyticsTracker> {
  private Binding<AlertUtils> _alertUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;

  public AnalyticsTracker$$InjectAdapter() {
    super("pl.evdedex.metro.analytics.AnalyticsTracker", "members/pl.evdedex.metro.analytics.AnalyticsTracker", true, AnalyticsTracker.class);
  }

  @Override
  public void attach(Linker linker) {
    // The binding fields stay null until attach runs, so get and injectMembers depend on the
    // linker having called this first.
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("pl.evdedex.metro.utils.AlertUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.metro.utils.PreferencesService", AnalyticsTracker.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", AnalyticsTracker.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public AnalyticsTracker get() {
    AnalyticsTracker result = new AnalyticsTracker();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsTracker object) {
    object._alertUtils = _alertUtils.get();
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
  }
}
