/*
 * Binds Collection into the dependency graph, both as a provider of new instances and as a field
 * injector. attach must run first, because it fills the six binding fields from the Linker; the
 * five instance dependencies and the ContentElement members binding stay null until then.
 * getDependencies reports all six as member-injection dependencies. get builds a Collection with
 * its no-argument constructor and hands it to injectMembers, which sets the five fields and then
 * lets the ContentElement binding inject the inherited members.
 */
package pl.evdedex.metro.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.FileUtils;

/**
 * A binding for {@code Collection}'s injected members.
 */
public final class Collection$$InjectAdapter extends Binding<Collection> implements MembersInjector<Collection>, Provider<Collection> {
	private Binding<EntityDeliveryServiceParser> _entityParser;
	private Binding<ObjectGraph> _applicationGraph;
	private Binding<EntityFactory> _entityFactory;
	private Binding<FileUtils> _fileUtils;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<ContentElement> supertype;

	@SuppressWarnings("unchecked")
	public Collection$$InjectAdapter() {
		// Registers under both the plain key and the "members/" key, with the singleton flag
		// false; get builds a new Collection on every call.
		super("pl.evdedex.metro.model.Collection", "members/pl.evdedex.metro.model.Collection", false, Collection.class);
	}

	/**
	 * Used internally to link bindings/provider as per @{link Binding#attach}
	 */
	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker) {
		_entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("pl.evdedex.metro.utils.EntityDeliveryServiceParser", Collection.class, getClass().getClassLoader());
		_applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", Collection.class, getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding("pl.evdedex.metro.model.factory.EntityFactory", Collection.class, getClass().getClassLoader());
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.metro.utils.FileUtils", Collection.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", Collection.class, getClass().getClassLoader());
		// Requested by its "members/" key, so this binding only injects ContentElement's fields
		// and never constructs a ContentElement.
		supertype = (Binding<ContentElement>) linker.requestBinding("members/pl.evdedex.metro.model.ContentElement", Collection.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Used internally to get dependencies as per @{link Binding#getDependencies}
	 */
	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_entityParser);
		injectMembersBindings.add(_applicationGraph);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Used internally obtain instances for @{link Provider#get} as per @{link Binding#get}
	 */
	@Override public Collection get() {
		// Construction and injection are separate steps, so a Collection built elsewhere can still
		// be passed to injectMembers on its own.
		Collection result = new Collection();
		injectMembers(result);
		return result;
	}

	/**
	 * Used internally to injectMembers as per @{link Binding#injectMembers}
	 */
	@Override public void injectMembers(Collection object) {
		object._entityParser = _entityParser.get();
		object._applicationGraph = _applicationGraph.get();
		object._entityFactory = _entityFactory.get();
		object._fileUtils = _fileUtils.get();
		object._deviceUtils = _deviceUtils.get();
		// Runs after the subclass fields are set, so the superclass members are injected last.
		supertype.injectMembers(object);
	}
}
