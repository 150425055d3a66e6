/*
 * Dagger members injector for EntityRefreshOperation, which the collection and layout adapters use
 * as their supertype step. attach resolves five service bindings by type key plus Operation's
 * members binding, and getDependencies lists all six so the graph links them. injectMembers copies
 * one instance from each service binding into the operation's package-private fields, then hands
 * the object to Operation's injector.
 */
package pl.evdedex.metro.operation.refresh;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.logging.LoggingService;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.VersionedEntityMimeTypes;
import pl.evdedex.metro.utils.HttpUtils;

/**
 * A {@code Binding} that injects the members of {@link EntityRefreshOperation}.
 *
 * @see EntityRefreshOperation
 */
public final class EntityRefreshOperation$$InjectAdapter
	extends Binding<EntityRefreshOperation>
	implements MembersInjector<EntityRefreshOperation>
{
	private Binding<HttpUtils> _httpUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<EntityFactory> _entityFactory;
	private Binding<LoggingService> _loggingService;
	private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
	/**
	 * Members binding of the superclass, requested by its members/ key; it injects the fields
	 * Operation declares rather than creating an Operation.
	 */
	private Binding<Operation> supertype;

	public EntityRefreshOperation$$InjectAdapter()
	{
		super(null, "members/pl.evdedex.metro.operation.refresh.EntityRefreshOperation", false, EntityRefreshOperation.class);
	}

    /**
     * Links the dependencies for this adapter.
     */
	@Override
	public void attach(Linker linker)
	{
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding("pl.evdedex.metro.utils.HttpUtils", EntityRefreshOperation.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService",
				EntityRefreshOperation.class, getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding("pl.evdedex.metro.model.factory.EntityFactory",
				EntityRefreshOperation.class, getClass().getClassLoader());
		_loggingService = (Binding<LoggingService>) linker.requestBinding("pl.evdedex.metro.logging.LoggingService",
				EntityRefreshOperation.class, getClass().getClassLoader());
		_versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("pl.evdedex.metro.operation.VersionedEntityMimeTypes",
				EntityRefreshOperation.class, getClass().getClassLoader());
		// Uses the same members key form as this class's own constructor, which is what lets the
		// injectors chain from subclass to base.
		supertype = (Binding<Operation>) linker.requestBinding("members/pl.evdedex.metro.operation.Operation",
				EntityRefreshOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// The linker passes in both sets, but only the second is filled, because every dependency
		// here is a field or supertype injection and none is a constructor argument.
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_loggingService);
		injectMembersBindings.add(_versionedMimeTypes);
		injectMembersBindings.add(supertype);
	}

    /**
     * Injects the dependencies of {@code object}.
     */
	@Override
	public void injectMembers(EntityRefreshOperation object)
	{
		object._httpUtils = _httpUtils.get();
		object._settingsService = _settingsService.get();
		object._entityFactory = _entityFactory.get();
		object._loggingService = _loggingService.get();
		object._versionedMimeTypes = _versionedMimeTypes.get();
		// Runs last, so Operation's fields are set after the refresh fields, and nothing here
		// reads them in between.
		supertype.injectMembers(object);
	}
}
