/*
 * Fills the injected members of a PinCollectionOperationList through Dagger's Binding and
 * MembersInjector contract. attach resolves the two bindings through the Linker, and
 * getDependencies reports them so the graph can link them. injectMembers then sets the instance's
 * field. attach must run before injectMembers, since both binding fields stay null until then.
 */
package pl.evdedex.metro.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationList;

public final class PinCollectionOperationList$$InjectAdapter extends Binding<PinCollectionOperationList>
		implements
		MembersInjector<PinCollectionOperationList> {
	private Binding<OperationFactory>	_operationFactory;
	private Binding<OperationList>		supertype;

	public PinCollectionOperationList$$InjectAdapter() {
		super(null, "members/pl.evdedex.metro.operation.pinning.PinCollectionOperationList", false,
				PinCollectionOperationList.class);
	}

	@Override
	public void attach(Linker linker) {
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("pl.evdedex.metro.operation.OperationFactory",
				PinCollectionOperationList.class, getClass().getClassLoader());
		// The members/ key asks for OperationList's members injector rather than a provider of an
		// OperationList.
		supertype = (Binding<OperationList>) linker.requestBinding("members/pl.evdedex.metro.operation.OperationList",
				PinCollectionOperationList.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(PinCollectionOperationList object) {
		object._operationFactory = _operationFactory.get();
		// The subclass field is set first, then the superclass binding fills the fields
		// OperationList declares.
		supertype.injectMembers(object);
	}
}
