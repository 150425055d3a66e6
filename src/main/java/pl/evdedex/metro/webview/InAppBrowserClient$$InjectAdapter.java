/*
 * Dagger members-injection adapter for InAppBrowserClient. attach looks up the NetworkUtils and
 * SharedResourceUtils bindings, and getDependencies registers them as members-injection
 * dependencies. injectMembers then copies each binding's instance into the client's
 * package-visible fields. Because the fields are only set in attach, the linker must run it before
 * any injection.
 */
package pl.evdedex.metro.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.SharedResourceUtils;

public final class InAppBrowserClient$$InjectAdapter extends Binding<InAppBrowserClient> implements MembersInjector<InAppBrowserClient> {
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public InAppBrowserClient$$InjectAdapter() {
        // With no provide key and only a members/ key, this binding fills fields on an existing
        // instance instead of constructing one.
        super(null, "members/pl.evdedex.metro.webview.InAppBrowserClient", false, InAppBrowserClient.class);
    }

    @Override
    public void attach(Linker linker) {
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.metro.utils.NetworkUtils", InAppBrowserClient.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("pl.evdedex.metro.utils.SharedResourceUtils", InAppBrowserClient.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    @Override
    public void injectMembers(InAppBrowserClient object) {
        object._networkUtils = _networkUtils.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
