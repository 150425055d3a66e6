/*
 * Dagger binding that both constructs UnversionedReference instances and injects their three
 * instance fields. attach looks up the SignalFactory, BackgroundExecutor and OperationFactory
 * bindings, and getDependencies reports all three as member-injection dependencies. get builds an
 * instance with the no-argument constructor and then fills its fields through injectMembers, so
 * attach must run before either.
 */
package pl.evdedex.metro.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference> implements MembersInjector<UnversionedReference>, Provider<UnversionedReference> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;
  private Binding<SignalFactory> _signalFactory;

  public UnversionedReference$$InjectAdapter() {
    // The provider key carries the type parameter, while the members key uses the bare class name.
    super("pl.evdedex.metro.model.joins.UnversionedReference<T>", "members/pl.evdedex.metro.model.joins.UnversionedReference", false, UnversionedReference.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.metro.signal.SignalFactory", UnversionedReference.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", UnversionedReference.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("pl.evdedex.metro.operation.OperationFactory", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  @Override
  public UnversionedReference get() {
    // The no-argument constructor marks the reference as already persisted, as for a
    // database-loaded row.
    UnversionedReference result = new UnversionedReference();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UnversionedReference object) {
    // Direct assignment works because these fields are package-private and this adapter shares
    // their package.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }

}
