/*
 * Dagger binding for the direct entitlement service. It injects four collaborators into fields:
 * HTTP utilities, settings, device utilities and the sign-in XML parser. The linker resolves each
 * by key in attach, and getDependencies reports them as member dependencies. get builds the
 * service with its no-argument constructor and then calls injectMembers, which fills each field
 * from its binding. The true constructor flag registers the service as a singleton, so this
 * happens once per graph.
 */
package pl.evdedex.metro.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.HttpUtils;

public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements MembersInjector<DirectEntitlementService>, Provider<DirectEntitlementService> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<DirectEntitlementParser> _xmlParser;

  public DirectEntitlementService$$InjectAdapter() {
    super("pl.evdedex.metro.entitlement.DirectEntitlementService", "members/pl.evdedex.metro.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Requests are keyed by fully qualified class name. The parser's key refers to a
    // package-private class in the same package.
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("pl.evdedex.metro.utils.HttpUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", DirectEntitlementService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("pl.evdedex.metro.entitlement.DirectEntitlementParser", DirectEntitlementService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_xmlParser);
  }

  @Override
  public DirectEntitlementService get() {
    // The constructor does nothing, so every field stays null until injectMembers runs.
    DirectEntitlementService result = new DirectEntitlementService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementService object) {
    // The settings service is injected even though the shown sign-in path never reads it.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._xmlParser = _xmlParser.get();
  }

}
