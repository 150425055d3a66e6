/*
 * Injects six collaborators into an existing DrawerView through Dagger's members-injection path.
 * The linker calls attach first, which looks up one binding per dependency by its fully qualified
 * type key. getDependencies then reports those bindings as members-injection dependencies so the
 * graph can link and check them. injectMembers pulls an instance from each binding and writes it
 * into DrawerView's package-visible fields. attach must run before injectMembers, because every
 * binding field here stays null until it does.
 */
package pl.evdedex.metro.collectionview.drawer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * A binding for members of {@link pl.evdedex.metro.collectionview.drawer.DrawerView DrawerView}.
 * Dagger uses these when supplying dependencies to existing instances.
 */
public final class DrawerView$$InjectAdapter extends Binding<DrawerView> implements MembersInjector<DrawerView> {
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<AuthenticationModel> _authModel;

  public DrawerView$$InjectAdapter() {
    // A null provide key means this binding can only fill in an instance created elsewhere, not
    // construct one. DrawerView's constructor requests that injection on itself. false marks the
    // binding non-singleton, and the "members/" key is how the graph finds it.
    super(null, "members/pl.evdedex.metro.collectionview.drawer.DrawerView", false, DrawerView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup passes DrawerView.class as the requiring type, which the linker uses to name who
    // needed a binding it cannot resolve. The string keys must match the bound types' fully
    // qualified names exactly.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", DrawerView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.ThreadUtils", DrawerView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", DrawerView.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.metro.signal.SignalFactory", DrawerView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", DrawerView.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding("pl.evdedex.metro.auth.AuthenticationModel", DrawerView.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's transitive dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_authModel);
  }

  /**
   * Injects any member fields on the given object.
   */
  @Override
  public void injectMembers(DrawerView object) {
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._deviceUtils = _deviceUtils.get();
    object._authModel = _authModel.get();
  }
}
