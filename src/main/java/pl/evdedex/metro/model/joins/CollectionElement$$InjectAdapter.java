/*
 * Supplies CollectionElement instances to Dagger. attach resolves one binding per injected field
 * by its type key, and getDependencies reports those bindings. get builds an element through the
 * package-private no-argument constructor and then fills its fields through injectMembers. attach
 * must run before get or injectMembers, because the three binding fields start null.
 */
package pl.evdedex.metro.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement> implements Provider<CollectionElement>, MembersInjector<CollectionElement> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntityFactory> _entityFactory;


    public CollectionElement$$InjectAdapter() {
        // The first key provides instances and the second keys member injection. false marks the
        // binding as not a singleton, so each get call returns a new element.
        super("pl.evdedex.metro.model.joins.CollectionElement", "members/pl.evdedex.metro.model.joins.CollectionElement", false, CollectionElement.class);
    }

    @Override public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.metro.signal.SignalFactory", CollectionElement.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", CollectionElement.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("pl.evdedex.metro.model.factory.EntityFactory", CollectionElement.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three bindings go into the members-injection set and none into the get set, because
        // the element receives them as fields rather than constructor arguments.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entityFactory);
    }

    @Override public CollectionElement get() {
        // The no-argument constructor marks the element as already persisted, so a freshly
        // provided element is not written until a setter changes it.
        CollectionElement result = new CollectionElement();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(CollectionElement object) {
    	object._signalFactory = _signalFactory.get();
    	object._executor = _executor.get();
    	object._entityFactory = _entityFactory.get();
    }
}
