/*
 * Dagger members-injection binding that fills MeteringDwellManager's five injected fields. attach
 * resolves each dependency by key through the linker, and getDependencies lists them so the graph
 * links them too. injectMembers then assigns each binding's current value to the matching field.
 * attach must run before injectMembers, because the binding fields are null until then.
 */
package pl.evdedex.metro.collectionview.paywall;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * A {@link dagger.internal.Binding} for a class that can't be constructed.
 */
public final class MeteringDwellManager$$InjectAdapter extends Binding<MeteringDwellManager>
  implements MembersInjector<MeteringDwellManager> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntitlementService> _entitlementService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;

  public MeteringDwellManager$$InjectAdapter() {
    // The null provide key limits this binding to injecting members of an existing instance; false
    // means it is not a singleton.
    super(null, "members/pl.evdedex.metro.collectionview.paywall.MeteringDwellManager", false, MeteringDwellManager.class);
  }

  @Override public void attach(Linker linker) {
    // Each key is the fully qualified name of the requested type, and MeteringDwellManager.class
    // names the class that needs it.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.evdedex.metro.entitlement.EntitlementService", MeteringDwellManager.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", MeteringDwellManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.ThreadUtils", MeteringDwellManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only injectMembersBindings is filled, because this binding does no constructor injection,
    // and getBindings is left unchanged.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * MeteringDwellManager's constructor injects itself and then immediately reads _deviceUtils and
   * _settingsService, so all of these assignments must finish before that constructor continues.
   */
  @Override public void injectMembers(MeteringDwellManager object) {
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
  }
}
