/*
 * Dagger members injector for AbstractEntityViewController. attach looks up the
 * AuthenticationModel binding from the linker, getDependencies reports it as a members dependency,
 * and injectMembers writes its current value into the controller's field. attach must run before
 * injectMembers, because the binding field starts null.
 */
package pl.evdedex.metro.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.auth.AuthenticationModel;

public final class AbstractEntityViewController$$InjectAdapter extends Binding<AbstractEntityViewController> implements MembersInjector<AbstractEntityViewController> {
  private Binding<AuthenticationModel> _authenticationModel;

  public AbstractEntityViewController$$InjectAdapter() {
    // The null provide key registers this adapter for members injection only, never for
    // construction, which fits an abstract class; false marks it as not a singleton.
    super(null, "members/pl.evdedex.metro.collectionview.controller.AbstractEntityViewController", false, AbstractEntityViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(final Linker linker) {
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("pl.evdedex.metro.auth.AuthenticationModel", AbstractEntityViewController.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationModel);
  }

  @Override
  public void injectMembers(final AbstractEntityViewController object) {
    object._authenticationModel = _authenticationModel.get();
  }
}
