package pl.evdedex.metro.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.metro.persistence.PersistenceManager;

/**
 * A binding for {@code Collection}'s static members.
 */
public final class Collection$$StaticInjection extends StaticInjection {
	private Binding<PersistenceManager> _persistenceManager;

	/**
	 * Used internally to link bindings/provider as per @{link Binding#attach}
	 */
	@Override public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.evdedex.metro.persistence.PersistenceManager", Collection.class, getClass().getClassLoader());
	}

	/**
	 * Used internally to inject static fields as per @{link Binding#injectMembers}
	 */
	@Override public void inject() {
		// Sets the static PersistenceManager that getDao needs. This must run before the first
		// getDao call, or getDao throws a NullPointerException.
		Collection._persistenceManager = _persistenceManager.get();
	}
}
