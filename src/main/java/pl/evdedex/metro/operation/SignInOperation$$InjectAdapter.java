/*
 * Dagger members-only binding for SignInOperation. The null provide key means instances are
 * created by hand and then passed to injectMembers. attach resolves the authentication provider
 * and Operation's members binding, and getDependencies reports both. injectMembers sets the
 * provider field first and then delegates to the superclass binding.
 */
package pl.evdedex.metro.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.auth.AuthenticationProvider;

public final class SignInOperation$$InjectAdapter extends Binding<SignInOperation> implements MembersInjector<SignInOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignInOperation$$InjectAdapter() {
    super(null, "members/pl.evdedex.metro.operation.SignInOperation", false, SignInOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("pl.evdedex.metro.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
    // The false argument lets Operation have no injected members without failing the link.
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.evdedex.metro.operation.Operation", SignInOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SignInOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    supertype.injectMembers(object);
  }

}
