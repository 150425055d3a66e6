/*
 * Supplies PinCollectionDialogFragment to Dagger: attach looks up the bindings for its three
 * injected dependencies, getDependencies reports them as members-injection dependencies, and
 * injectMembers copies an instance from each binding into the fragment's fields. get builds a
 * fragment with the no-argument constructor and then injects it, so attach has to run before get
 * or injectMembers.
 */
package pl.evdedex.metro.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

public final class PinCollectionDialogFragment$$InjectAdapter
    extends Binding<PinCollectionDialogFragment> implements MembersInjector<PinCollectionDialogFragment>, Provider<PinCollectionDialogFragment> {
  private Binding<PinManager> _pinManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<CollectionEvents> _collectionEvents;

  public PinCollectionDialogFragment$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, which matches get creating a new
    // fragment on every call.
    super("pl.evdedex.metro.collectionview.pinning.PinCollectionDialogFragment", "members/pl.evdedex.metro.collectionview.pinning.PinCollectionDialogFragment", false, PinCollectionDialogFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    this._pinManager = (Binding<PinManager>) linker.requestBinding("pl.evdedex.metro.collectionview.pinning.PinManager", PinCollectionDialogFragment.class, getClass().getClassLoader());
    this._executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", PinCollectionDialogFragment.class, getClass().getClassLoader());
    this._collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pl.evdedex.metro.analytics.CollectionEvents", PinCollectionDialogFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // The fragment is only field-injected, so nothing is added to getBindings.
      injectMembersBindings.add(this._pinManager);
      injectMembersBindings.add(this._executor);
      injectMembersBindings.add(this._collectionEvents);
  }

  @Override
  public PinCollectionDialogFragment get() {
	PinCollectionDialogFragment result = new PinCollectionDialogFragment();
    injectMembers(result);
    return result;
  }
  
  @Override
  public void injectMembers(PinCollectionDialogFragment object) {
    // Writes package-private fields directly, so the fragment's field names and package must stay
    // in step with this adapter.
    object._pinManager = this._pinManager.get();
    object._executor = this._executor.get();
    object._collectionEvents = this._collectionEvents.get();
  }

}
