/*
 * Dagger members-injection adapter that fills the two @Inject fields of an existing
 * DpsWebViewClient. The linker calls attach to resolve the NetworkUtils and SharedResourceUtils
 * bindings, and getDependencies reports both as members-injection dependencies. injectMembers then
 * copies each binding's current instance into the target, so attach must have run first or the
 * binding fields are still null.
 */
package pl.evdedex.metro.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.SharedResourceUtils;

public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient> {
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public DpsWebViewClient$$InjectAdapter() {
        // A null provide key with only the members/ key means this binding injects fields into an
        // instance it is given rather than constructing one.
        super(null, "members/pl.evdedex.metro.webview.DpsWebViewClient", false, DpsWebViewClient.class);
    }

    @Override
    public void attach(Linker linker) {
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.metro.utils.NetworkUtils", DpsWebViewClient.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("pl.evdedex.metro.utils.SharedResourceUtils", DpsWebViewClient.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    @Override
    public void injectMembers(DpsWebViewClient object) {
        object._networkUtils = _networkUtils.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
