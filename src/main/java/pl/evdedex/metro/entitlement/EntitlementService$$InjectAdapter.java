/*
 * Builds and wires the entitlement service for the dependency-injection container. attach looks up
 * one binding per dependency by its fully qualified type-name key. getDependencies reports the
 * three constructor dependencies separately from the eight field dependencies. get calls the
 * constructor with the three provided values and then fills the remaining fields through
 * injectMembers. attach must run before get or injectMembers, because every binding field stays
 * null until then.
 */
package pl.evdedex.metro.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.purchasing.PurchasingService;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.HttpUtils;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.SharedPreferencesFactory;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * One object acts as the binding, the provider and the members injector, so the container can
 * construct the service or only inject an existing instance.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements MembersInjector<EntitlementService>, Provider<EntitlementService> {
  /**
   * Fields prefixed parameter_ feed the constructor; fields prefixed field_ feed injected fields.
   */
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<SharedPreferencesFactory> parameter_sharedPreferencesFactory;
  private Binding<NetworkUtils> parameter_networkUtils;
  private Binding<HttpUtils> field__httpUtils;
  private Binding<SettingsService> field__settingsService;
  private Binding<EntitlementParser> field__entitlementParser;
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<DirectEntitlementService> field__directEntitlementService;
  private Binding<BackgroundExecutor> field__backgroundExecutor;
  private Binding<EntityFactory> field__entityFactory;
  private Binding<PurchasingService> field__purchasingService;

  public EntitlementService$$InjectAdapter() {
    // The first key is what other bindings request to obtain the service, the second key covers
    // members-only injection, and true marks it as a singleton, matching the service's @Singleton
    // annotation.
    super("pl.evdedex.metro.entitlement.EntitlementService", "members/pl.evdedex.metro.entitlement.EntitlementService", true, EntitlementService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key must equal the bound type's fully qualified name exactly; a mismatched string only
    // fails when the linker resolves it, not at compile time.
    parameter_signalFactory = (Binding<SignalFactory>)linker.requestBinding("pl.evdedex.metro.signal.SignalFactory", EntitlementService.class, getClass().getClassLoader());
    parameter_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("pl.evdedex.metro.utils.SharedPreferencesFactory", EntitlementService.class, getClass().getClassLoader());
    parameter_networkUtils = (Binding<NetworkUtils>)linker.requestBinding("pl.evdedex.metro.utils.NetworkUtils", EntitlementService.class, getClass().getClassLoader());
    field__httpUtils = (Binding<HttpUtils>)linker.requestBinding("pl.evdedex.metro.utils.HttpUtils", EntitlementService.class, getClass().getClassLoader());
    field__settingsService = (Binding<SettingsService>)linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", EntitlementService.class, getClass().getClassLoader());
    field__entitlementParser = (Binding<EntitlementParser>)linker.requestBinding("pl.evdedex.metro.entitlement.EntitlementParser", EntitlementService.class, getClass().getClassLoader());
    field__deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", EntitlementService.class, getClass().getClassLoader());
    field__directEntitlementService = (Binding<DirectEntitlementService>)linker.requestBinding("pl.evdedex.metro.entitlement.DirectEntitlementService", EntitlementService.class, getClass().getClassLoader());
    field__backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", EntitlementService.class, getClass().getClassLoader());
    field__entityFactory = (Binding<EntityFactory>)linker.requestBinding("pl.evdedex.metro.model.factory.EntityFactory", EntitlementService.class, getClass().getClassLoader());
    field__purchasingService = (Binding<PurchasingService>)linker.requestBinding("pl.evdedex.metro.purchasing.PurchasingService", EntitlementService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The split matters: bindings added here are needed to construct the service, while those
    // added to injectMembersBindings are needed only after construction.
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_sharedPreferencesFactory);
    getBindings.add(parameter_networkUtils);
    injectMembersBindings.add(field__httpUtils);
    injectMembersBindings.add(field__settingsService);
    injectMembersBindings.add(field__entitlementParser);
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__directEntitlementService);
    injectMembersBindings.add(field__backgroundExecutor);
    injectMembersBindings.add(field__entityFactory);
    injectMembersBindings.add(field__purchasingService);
  }

  @Override
  public EntitlementService get() {
    // The constructor receives only these three values, so the service's injected fields, such as
    // the background executor, are still null while its constructor runs.
    EntitlementService result = new EntitlementService(parameter_signalFactory.get(), parameter_sharedPreferencesFactory.get(), parameter_networkUtils.get());
    // Fields are filled only after the constructor returns, so nothing in the constructor can
    // depend on them.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementService object) {
    // Writes go straight to the service's package-private fields, so this adapter must stay in the
    // same package and those fields cannot be made private.
    object._httpUtils = field__httpUtils.get();
    object._settingsService = field__settingsService.get();
    object._entitlementParser = field__entitlementParser.get();
    object._deviceUtils = field__deviceUtils.get();
    object._directEntitlementService = field__directEntitlementService.get();
    object._backgroundExecutor = field__backgroundExecutor.get();
    object._entityFactory = field__entityFactory.get();
    object._purchasingService = field__purchasingService.get();
  }
}
