/*
 * Dagger members injector for LayoutRefreshOperation: attach resolves an entity factory, a
 * background executor and EntityRefreshOperation's members binding, and injectMembers sets the two
 * fields before passing the object to that superclass injector.
 */
package pl.evdedex.metro.operation.refresh;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding} that injects the members of {@link LayoutRefreshOperation}.
 *
 * @see LayoutRefreshOperation
 */
public final class LayoutRefreshOperation$$InjectAdapter
	extends Binding<LayoutRefreshOperation>
	implements MembersInjector<LayoutRefreshOperation>
{
	private Binding<EntityFactory> _entityFactory;
	private Binding<BackgroundExecutor> _executor;
	private Binding<EntityRefreshOperation> supertype;

	public LayoutRefreshOperation$$InjectAdapter()
	{
		super(null, "members/pl.evdedex.metro.operation.refresh.LayoutRefreshOperation", false,
				LayoutRefreshOperation.class);
	}

    /**
     * Links the dependencies for this adapter.
     */
	@Override
	public void attach(Linker linker)
	{
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding("pl.evdedex.metro.model.factory.EntityFactory",
				LayoutRefreshOperation.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor",
				LayoutRefreshOperation.class, getClass().getClassLoader());
		supertype = (Binding<EntityRefreshOperation>) linker.requestBinding("members/pl.evdedex.metro.operation.refresh.EntityRefreshOperation",
				LayoutRefreshOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(supertype);
	}

    /**
     * Injects the dependencies of {@code object}.
     */
	@Override
	public void injectMembers(LayoutRefreshOperation object)
	{
		// LayoutRefreshOperation declares its own _entityFactory, which hides the one in
		// EntityRefreshOperation, so this line sets the subclass field; the superclass field is
		// set separately when supertype injects below.
		object._entityFactory = _entityFactory.get();
		object._executor = _executor.get();
		// Chains through EntityRefreshOperation's adapter and on to Operation's, so this one call
		// fills every injected field in the hierarchy.
		supertype.injectMembers(object);
	}
}
