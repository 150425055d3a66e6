package pl.evdedex.metro.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.utils.DatabaseUtils;
import pl.evdedex.metro.utils.ExceptionUtils;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * A binding representing class members that will be injected. These bindings render the members in a dependency graph.
 */
public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk> implements MembersInjector<PagedChunk>, Provider<PagedChunk> {
    /**
     * Filled by attach() and read on each injectMembers() call.
     */
    private Binding<EntityFactory> _entityFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ExceptionUtils> _exceptionUtils;

    /**
     * Creates a new binding to {@code PagedChunk}, which has injectable members.
     */
    public PagedChunk$$InjectAdapter() {
	super("pl.evdedex.metro.model.PagedChunk", "members/pl.evdedex.metro.model.PagedChunk", false, PagedChunk.class);
    }

    /**
     * Links the bindings that this binding depends on.
     * 
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
	// Requested on behalf of PagedChunk so the linker can report which class needs a missing
	// binding.
	_entityFactory = (Binding<EntityFactory>) linker.requestBinding("pl.evdedex.metro.model.factory.EntityFactory",
		PagedChunk.class, getClass().getClassLoader());
	_executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", PagedChunk.class,
		getClass().getClassLoader());
	_databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("pl.evdedex.metro.utils.DatabaseUtils", PagedChunk.class, getClass()
		.getClassLoader());
	_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.metro.utils.NetworkUtils", PagedChunk.class, getClass()
		.getClassLoader());
	_exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("pl.evdedex.metro.utils.ExceptionUtils", PagedChunk.class, getClass()
		.getClassLoader());
    }

    /**
     * Adds the dependencies of this binding to the given set.
     * 
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	// All five are member-injection dependencies, since PagedChunk has no injected constructor.
	injectMembersBindings.add(_entityFactory);
	injectMembersBindings.add(_executor);
	injectMembersBindings.add(_databaseUtils);
	injectMembersBindings.add(_networkUtils);
	injectMembersBindings.add(_exceptionUtils);
    }

    /**
     * Returns a fully injected instance of {@code PagedChunk}.
     * 
     * {@inheritDoc}
     */
    @Override
    public PagedChunk get() {
	// Uses the no-argument constructor, so the instance starts marked persisted with lazily loaded
	// elements, like a row from the ORM.
	PagedChunk result = new PagedChunk();
	injectMembers(result);
	return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields and methods in the given instance of {@code PagedChunk}.
     * 
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(PagedChunk object) {
	// Sets instance fields only, and this list must match PagedChunk's @Inject instance fields.
	// Static fields come from PagedChunk$$StaticInjection.
	object._entityFactory = _entityFactory.get();
	object._executor = _executor.get();
	object._databaseUtils = _databaseUtils.get();
	object._networkUtils = _networkUtils.get();
	object._exceptionUtils = _exceptionUtils.get();
    }
}
