/*
 * Dagger binding that creates and fills PreflightLoginActivity instances. attach resolves one
 * binding per injected dependency plus the members binding of the DpsActivity superclass, and
 * getDependencies reports all of them as members-injection dependencies. injectMembers copies a
 * value from each binding into the activity's package-private fields, then lets the superclass
 * binding fill its own. attach must run before get or injectMembers, since the binding fields
 * start out null.
 */
package pl.evdedex.metro.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.collectionview.pinning.PinManager;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.utils.BackdoorUtils;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.DpsActivity;
import pl.evdedex.metro.utils.ExternalIntentHandler;
import pl.evdedex.metro.utils.PreferencesService;

/**
 * A {@code Binding<InjectableType>} implementation which satisfies JIT injections of {@code InjectableType}
 * as well as injections of any superclass types that have {@literal @}{@code Inject}-annotated members.
 */

public final class PreflightLoginActivity$$InjectAdapter extends Binding<PreflightLoginActivity> implements MembersInjector<PreflightLoginActivity>, Provider<PreflightLoginActivity> {
  private Binding<PreferencesService> _preferenceService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<SettingsService> _settingsService;
  private Binding<BackdoorUtils> _backdoorUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PinManager> _pinManager;
  
  /**
   * Members-only binding for DpsActivity; the activity is not constructed through it, only
   * injected.
   */
  private Binding<DpsActivity> supertype;
  
  public PreflightLoginActivity$$InjectAdapter() {
    // The first key is the provider key for the type and the second the members-injection key;
    // with NOT_SINGLETON nothing is cached, and each get() builds a new activity.
    super("pl.evdedex.metro.preflightview.PreflightLoginActivity", "members/pl.evdedex.metro.preflightview.PreflightLoginActivity", NOT_SINGLETON, PreflightLoginActivity.class);
  }
  
  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified key and passes the activity class
    // as the requester.
    _preferenceService = (Binding<PreferencesService>)linker.requestBinding("pl.evdedex.metro.utils.PreferencesService", PreflightLoginActivity.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("pl.evdedex.metro.utils.ExternalIntentHandler", PreflightLoginActivity.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", PreflightLoginActivity.class, getClass().getClassLoader());
    _backdoorUtils = (Binding<BackdoorUtils>)linker.requestBinding("pl.evdedex.metro.utils.BackdoorUtils", PreflightLoginActivity.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", PreflightLoginActivity.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("pl.evdedex.metro.persistence.PersistenceManager", PreflightLoginActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>)linker.requestBinding("pl.evdedex.metro.collectionview.pinning.PinManager", PreflightLoginActivity.class, getClass().getClassLoader());
    
    // Uses the members/ key, so only DpsActivity's injected fields are resolved, not a way to
    // construct it.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/pl.evdedex.metro.utils.DpsActivity", PreflightLoginActivity.class, getClass().getClassLoader(), false, true);
  }
  
  /**
   * Used internally to collect the dependencies of this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes into injectMembersBindings and nothing into getBindings, since the
    // activity's no-argument constructor takes no injected parameters.
    injectMembersBindings.add(_preferenceService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_backdoorUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }
  
  /**
   * Returns the fully injected instance.
   */
  @Override
  public PreflightLoginActivity get() {
    // Builds with the no-argument constructor and then injects fields, so each call returns a new,
    // filled instance.
    PreflightLoginActivity result = new PreflightLoginActivity();
    injectMembers(result);
    return result;
  }
  
  /**
   * Injects any {@literal @}Inject annotated fields in the given instance.
   */
  @Override
  public void injectMembers(PreflightLoginActivity object) {
    // Each dependency's binding is asked for its value at injection time, in the order the fields
    // are declared.
    object._preferenceService = _preferenceService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._settingsService = _settingsService.get();
    object._backdoorUtils = _backdoorUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._pinManager = _pinManager.get();
    
    // Superclass fields are filled last, after this class's own fields.
    supertype.injectMembers(object);
  }

}
