package pl.evdedex.metro.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.DpsActivity;
import pl.evdedex.metro.utils.PreferencesService;

/**
 * A {@code Binding<InjectableType>} implementation which satisfies JIT injections of {@code InjectableType}
 * as well as injections of any superclass types that have {@literal @}{@code Inject}-annotated members.
 */

public final class PreflightDrawerActivity$$InjectAdapter extends Binding<PreflightDrawerActivity> implements MembersInjector<PreflightDrawerActivity>, Provider<PreflightDrawerActivity> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<DeviceUtils> _deviceUtils;
  
  private Binding<DpsActivity> supertype;
  
  public PreflightDrawerActivity$$InjectAdapter() {
    // The second key is the members-injection key; NOT_SINGLETON gives a new instance per get().
    super("pl.evdedex.metro.preflightview.PreflightDrawerActivity", "members/pl.evdedex.metro.preflightview.PreflightDrawerActivity", NOT_SINGLETON, PreflightDrawerActivity.class);
  }
  
  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("pl.evdedex.metro.utils.PreferencesService", PreflightDrawerActivity.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", PreflightDrawerActivity.class, getClass().getClassLoader());
    
    // Dagger's two trailing flags mean DpsActivity need not declare injectable members of its own
    // and may come from a library module.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/pl.evdedex.metro.utils.DpsActivity", PreflightDrawerActivity.class, getClass().getClassLoader(), false, true);
  }
  
  /**
   * Used internally to collect the dependencies of this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is a field, so all go into injectMembersBindings. The no-argument
    // constructor needs none in getBindings.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }
  
  /**
   * Returns the fully injected instance.
   */
  @Override
  public PreflightDrawerActivity get() {
    PreflightDrawerActivity result = new PreflightDrawerActivity();
    // The constructor also injects itself through the application graph, so these fields are
    // assigned a second time here.
    injectMembers(result);
    return result;
  }
  
  /**
   * Injects any {@literal @}Inject annotated fields in the given instance.
   */
  @Override
  public void injectMembers(PreflightDrawerActivity object) {
    object._preferencesService = _preferencesService.get();
    object._deviceUtils = _deviceUtils.get();
    
    // This class's fields are set first, then the DpsActivity members.
    supertype.injectMembers(object);
  }

}
