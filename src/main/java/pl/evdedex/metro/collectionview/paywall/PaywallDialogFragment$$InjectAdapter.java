/*
 * Dagger binding that builds PaywallDialogFragment and fills in its three @Inject fields. attach
 * asks the linker for the ViewFactory, AuthenticationModel and EntitlementService bindings, and
 * getDependencies reports them as member-injection dependencies. injectMembers then copies each
 * binding's value into the fragment's package-visible fields. get creates a fragment with the
 * no-argument constructor and injects it. attach has to run before get or injectMembers, because
 * the binding fields stay null until then.
 */
package pl.evdedex.metro.collectionview.paywall;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.utils.factories.ViewFactory;

/**
 * A class implementing dependency injection for PaywallDialogFragment
 */
public final class PaywallDialogFragment$$InjectAdapter extends Binding<PaywallDialogFragment> implements MembersInjector<PaywallDialogFragment>, Provider<PaywallDialogFragment> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<EntitlementService> _entitlementService;

  public PaywallDialogFragment$$InjectAdapter() {
    // The provide key must equal the fully qualified class name, and the members key adds the
    // "members/" prefix; if the class is renamed without changing these strings, lookups stop
    // matching.
    super("pl.evdedex.metro.collectionview.paywall.PaywallDialogFragment", "members/pl.evdedex.metro.collectionview.paywall.PaywallDialogFragment", false, PaywallDialogFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each string key must name the type of the matching field, or the linker resolves the wrong
    // binding or none at all.
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("pl.evdedex.metro.utils.factories.ViewFactory", PaywallDialogFragment.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("pl.evdedex.metro.auth.AuthenticationModel", PaywallDialogFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("pl.evdedex.metro.entitlement.EntitlementService", PaywallDialogFragment.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are added only to the member-injection set because the fragment receives them through
    // fields, not through constructor arguments.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_entitlementService);
  }

  /**
   * Returns a fully-constructed instance of {@code pl.evdedex.metro.collectionview.paywall.PaywallDialogFragment}.
   */
  @Override
  public PaywallDialogFragment get() {
    PaywallDialogFragment result = new PaywallDialogFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying their dependencies.
   */
  @Override
  public void injectMembers(PaywallDialogFragment object) {
    // Each get() returns the value the binding provides at that moment, and the fragment keeps
    // that reference for its whole life.
    object._viewFactory = _viewFactory.get();
    object._authenticationModel = _authenticationModel.get();
    object._entitlementService = _entitlementService.get();
  }

}
