/*
 * Fills the injected members of an UpdatePinnedCollectionOperationList through Dagger's Binding
 * and MembersInjector contract. attach resolves the PinManager binding and the OperationList
 * members binding through the Linker. getDependencies reports both so the graph links them, and
 * injectMembers sets the field and then delegates to the superclass. attach must run before
 * injectMembers, or both binding fields are null.
 */
package pl.evdedex.metro.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.collectionview.pinning.PinManager;
import pl.evdedex.metro.operation.OperationList;

public final class UpdatePinnedCollectionOperationList$$InjectAdapter extends
		Binding<UpdatePinnedCollectionOperationList> implements MembersInjector<UpdatePinnedCollectionOperationList> {
	private Binding<PinManager>	_pinManager;
	private Binding<OperationList>	supertype;

	public UpdatePinnedCollectionOperationList$$InjectAdapter() {
		super(null, "members/pl.evdedex.metro.operation.pinning.UpdatePinnedCollectionOperationList", false,
				UpdatePinnedCollectionOperationList.class);
	}

	@Override
	public void attach(Linker linker) {
		_pinManager = (Binding<PinManager>) linker.requestBinding("pl.evdedex.metro.collectionview.pinning.PinManager",
				UpdatePinnedCollectionOperationList.class, getClass().getClassLoader());
		// The members/ key requests OperationList's members injector rather than a provider of an
		// OperationList.
		supertype = (Binding<OperationList>) linker.requestBinding("members/pl.evdedex.metro.operation.OperationList",
				UpdatePinnedCollectionOperationList.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_pinManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(UpdatePinnedCollectionOperationList object) {
		object._pinManager = _pinManager.get();
		// Order matters only for field ownership: the subclass field is set here, and the
		// superclass binding fills OperationList's own fields.
		supertype.injectMembers(object);
	}
}
