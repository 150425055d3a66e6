/*
 * Dagger members injector for CollectionRefreshOperation: attach looks up the binding for its one
 * injected field and the superclass members binding, getDependencies reports both, and
 * injectMembers fills the field and then delegates up the class chain. attach must run before
 * injectMembers, since both bindings stay null until then.
 */
package pl.evdedex.metro.operation.refresh;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.operation.helpers.CollectionDependencyHelper;

/**
 * A {@code Binding} that injects the members of {@link CollectionRefreshOperation}.
 *
 * @see CollectionRefreshOperation
 */
public final class CollectionRefreshOperation$$InjectAdapter
	extends Binding<CollectionRefreshOperation>
	implements MembersInjector<CollectionRefreshOperation>
{
	private Binding<CollectionDependencyHelper> _helper;
	private Binding<EntityRefreshOperation> supertype;

	public CollectionRefreshOperation$$InjectAdapter()
	{
		// No provide key and only a members key, so this binding fills the fields of an operation
		// created elsewhere with new and never constructs one itself.
		super(null, "members/pl.evdedex.metro.operation.refresh.CollectionRefreshOperation", false,
				CollectionRefreshOperation.class);
	}

    /**
     * Links the dependencies for this adapter.
     */
	@Override
	public void attach(Linker linker)
	{
		_helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("pl.evdedex.metro.operation.helpers.CollectionDependencyHelper",
				CollectionRefreshOperation.class, getClass().getClassLoader());
		supertype = (Binding<EntityRefreshOperation>) linker.requestBinding("members/pl.evdedex.metro.operation.refresh.EntityRefreshOperation",
				CollectionRefreshOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_helper);
		injectMembersBindings.add(supertype);
	}

    /**
     * Injects the dependencies of {@code object}.
     */
	@Override
	public void injectMembers(CollectionRefreshOperation object)
	{
		object._helper = _helper.get();
		// The subclass field is set first, then EntityRefreshOperation's adapter sets its own
		// fields and continues on to Operation.
		supertype.injectMembers(object);
	}
}
