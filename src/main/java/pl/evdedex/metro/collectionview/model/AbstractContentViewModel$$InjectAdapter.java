/*
 * Dagger members-injection binding for AbstractContentViewModel. attach asks the linker for the
 * SignalFactory binding, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies its current value into the model's field. attach must run before
 * injectMembers, because the binding field stays null until then.
 */
package pl.evdedex.metro.collectionview.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.signal.SignalFactory;

/**
 * A {@link dagger.internal.Binding} for a abstract class that can't be constructed.
 */
public final class AbstractContentViewModel$$InjectAdapter extends Binding<AbstractContentViewModel>
  implements MembersInjector<AbstractContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public AbstractContentViewModel$$InjectAdapter() {
    // The null provide key means this binding can only inject members and never constructs
    // instances, which suits an abstract class; false marks it as not a singleton.
    super(null, "members/pl.evdedex.metro.collectionview.model.AbstractContentViewModel", false, AbstractContentViewModel.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.metro.signal.SignalFactory", AbstractContentViewModel.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override public void injectMembers(AbstractContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }
}
