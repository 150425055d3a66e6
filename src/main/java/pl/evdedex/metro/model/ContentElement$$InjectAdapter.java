/*
 * Lets the linker supply ContentElement instances and fill their injected fields. attach must run
 * first to resolve the EntitlementService binding and the Entity members binding. get builds an
 * instance with the no-argument constructor and hands it to injectMembers. That method sets
 * _entitlementService and then lets the Entity binding inject the fields declared there.
 */
package pl.evdedex.metro.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.entitlement.EntitlementService;

/**
 * Generated source file, do not modify.
 */
public final class ContentElement$$InjectAdapter extends Binding<ContentElement> implements MembersInjector<ContentElement>, Provider<ContentElement> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<Entity> supertype;

    public ContentElement$$InjectAdapter() {
        super("pl.evdedex.metro.model.ContentElement<T>", "members/pl.evdedex.metro.model.ContentElement", false, ContentElement.class);
    }

    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.evdedex.metro.entitlement.EntitlementService", ContentElement.class, getClass().getClassLoader());
        supertype = (Binding<Entity>) linker.requestBinding("members/pl.evdedex.metro.model.Entity", ContentElement.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings go only into the members set, since construction takes no arguments.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ContentElement get() {
        ContentElement result = new ContentElement();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ContentElement object) {
        object._entitlementService = _entitlementService.get();
        supertype.injectMembers(object);
    }
}
