/*
 * Fills the injected members of an UnpinCollectionOperation through Dagger's Binding and
 * MembersInjector contract. attach resolves the PurgeManager binding and the superclass members
 * binding, and getDependencies reports both so the graph links them. attach must run before
 * injectMembers, because both fields stay null until then.
 */
package pl.evdedex.metro.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.purge.PurgeManager;

public final class UnpinCollectionOperation$$InjectAdapter extends Binding<UnpinCollectionOperation> implements
		MembersInjector<UnpinCollectionOperation> {
	private Binding<PurgeManager>	_purgeManager;
	private Binding<Operation>		supertype;

	public UnpinCollectionOperation$$InjectAdapter() {
		super(null, "members/pl.evdedex.metro.operation.pinning.UnpinCollectionOperation", false,
				UnpinCollectionOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("pl.evdedex.metro.operation.purge.PurgeManager",
				UnpinCollectionOperation.class, getClass().getClassLoader());
		// The members/ key asks for Operation's members injector, so fields declared on Operation
		// are filled as well.
		supertype = (Binding<Operation>) linker.requestBinding("members/pl.evdedex.metro.operation.Operation",
				UnpinCollectionOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(UnpinCollectionOperation object) {
		object._purgeManager = _purgeManager.get();
		// The superclass is injected after the subclass field has been set.
		supertype.injectMembers(object);
	}
}
