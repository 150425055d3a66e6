/*
 * Supplies the two instance fields of a CollectionChunks object, the entity factory and the
 * database helper, from a dependency graph. attach looks up a binding for each by its class-name
 * key and must run first. getDependencies reports both as members-injection dependencies, and
 * injectMembers then writes each binding's value into the target object.
 */
package pl.evdedex.metro.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.utils.DatabaseUtils;

/**
 * dagger uses to inject members that are not static
 */
public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks> implements
        MembersInjector<CollectionChunks> {
    private Binding<EntityFactory> _entityFactory;
    private Binding<DatabaseUtils> _databaseUtils;

    public CollectionChunks$$InjectAdapter() {
        // The null provide key and the members/ key make this binding inject fields only, never
        // construct the object; false marks it as not a singleton.
        super(null, "members/pl.evdedex.metro.model.CollectionChunks", false,
                CollectionChunks.class);
    }

    @Override
    public void attach(Linker linker) {
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pl.evdedex.metro.model.factory.EntityFactory",
                CollectionChunks.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("pl.evdedex.metro.utils.DatabaseUtils",
                CollectionChunks.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_databaseUtils);
    }

    @Override
    public void injectMembers(CollectionChunks object) {
        object._entityFactory = _entityFactory.get();
        object._databaseUtils = _databaseUtils.get();
    }
}
