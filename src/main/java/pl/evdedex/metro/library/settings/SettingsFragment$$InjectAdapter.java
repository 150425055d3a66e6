/*
 * Dagger binding that creates SettingsFragment and fills its six @Inject fields. attach resolves
 * one binding per field through the Linker, getDependencies reports them all as members-injection
 * dependencies, and injectMembers copies each resolved value into the matching field. get pairs
 * the no-argument constructor with injectMembers. attach must run before get or injectMembers,
 * since the six binding fields stay null until then and injectMembers calls get on each.
 */
package pl.evdedex.metro.library.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.analytics.AnalyticsTracker;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.utils.BackdoorUtils;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.FileUtils;
import pl.evdedex.metro.utils.StorageUtils;

/**
 * A Binding representing an injectable type.
 * Code-gend by dagger.
 */
public final class SettingsFragment$$InjectAdapter 
  extends Binding<SettingsFragment>
  implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
  /**
   * Each holds the resolved binding for the fragment field of the same name, set only by attach.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackdoorUtils> _backdoorUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<DeviceUtils> _deviceUtils;

  public SettingsFragment$$InjectAdapter() {
    // The arguments are the key for providing the fragment itself, the key for members-only
    // injection, a false singleton flag so each get call builds a new fragment, and the class that
    // requires the binding.
    super("pl.evdedex.metro.library.settings.SettingsFragment", "members/pl.evdedex.metro.library.settings.SettingsFragment", false, SettingsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each dependency is requested by its fully qualified class name as key, with this adapter's
    // class loader. The unchecked cast holds only while the key names the same type as the field.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", SettingsFragment.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("pl.evdedex.metro.utils.StorageUtils", SettingsFragment.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.metro.utils.FileUtils", SettingsFragment.class, getClass().getClassLoader());
    _backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("pl.evdedex.metro.utils.BackdoorUtils", SettingsFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("pl.evdedex.metro.analytics.AnalyticsTracker", SettingsFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", SettingsFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members-injection set and none into getBindings, because the fragment is
    // built with its no-argument constructor and receives every dependency through fields.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backdoorUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public SettingsFragment get() {
    // That constructor also passes the new fragment to the application graph's inject, so the
    // fields are assigned there and again by the next line.
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsFragment object) {
    // Fields are written directly, so they must stay package-private with these exact names for
    // this adapter to compile.
    object._settingsService = _settingsService.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._backdoorUtils = _backdoorUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
