/*
 * Wires DeviceUtils into the Dagger object graph by field injection. attach asks the Linker for
 * bindings of the four dependency types, and getDependencies reports them as members-injection
 * dependencies. get builds an instance with the no-argument constructor and then fills its four
 * injected fields through injectMembers. attach must run before get or injectMembers, since until
 * then the binding fields are null.
 */
package pl.evdedex.metro.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.analytics.AnalyticsTracker;
import pl.evdedex.metro.configuration.SettingsService;

public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {

  private Binding<Resources> _resources;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;

  public DeviceUtils$$InjectAdapter() {
    // Registers both the provider key and the members key for DeviceUtils, and the true flag marks
    // the binding as a singleton, so the graph hands out one shared instance.
    super("pl.evdedex.metro.utils.DeviceUtils", "members/pl.evdedex.metro.utils.DeviceUtils", true, DeviceUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("pl.evdedex.metro.analytics.AnalyticsTracker", DeviceUtils.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", DeviceUtils.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.metro.utils.PreferencesService", DeviceUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go in the members-injection set because DeviceUtils receives them through fields,
    // not through its constructor.
    injectMembersBindings.add(_resources);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public DeviceUtils get() {
    DeviceUtils result = new DeviceUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceUtils object) {
    object._resources = _resources.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
  }

}
