/*
 * Dagger members-injection binding for NavigationController. attach asks the Linker for the
 * ThreadUtils binding, getDependencies reports that binding as a members-injection dependency, and
 * injectMembers copies its instance into the package-private _threadUtils field. attach must run
 * before injectMembers, because _threadUtils is null until then.
 */
package pl.evdedex.metro.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.utils.concurrent.ThreadUtils;

public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements MembersInjector<NavigationController> {
    private Binding<ThreadUtils> _threadUtils;

    public NavigationController$$InjectAdapter() {
        super(null, "members/pl.evdedex.metro.collectionview.controller.NavigationController", false, NavigationController.class);
    }

    @Override
    public void attach(Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.ThreadUtils", NavigationController.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(NavigationController object) {
        object._threadUtils = _threadUtils.get();
    }
}
