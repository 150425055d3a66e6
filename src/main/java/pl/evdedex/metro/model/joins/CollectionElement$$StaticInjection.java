/*
 * Sets CollectionElement's shared persistence manager. attach looks up its binding and inject
 * stores the value, which CollectionElement.getDao needs before its first call.
 */
package pl.evdedex.metro.model.joins;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.metro.persistence.PersistenceManager;

public final class CollectionElement$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override public void attach(Linker linker) {
    	_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.evdedex.metro.persistence.PersistenceManager", CollectionElement.class, getClass().getClassLoader());
    }

    @Override public void inject() {
        // This assigns a static field, so every CollectionElement shares this one manager.
        CollectionElement._persistenceManager = _persistenceManager.get();
    }
}
