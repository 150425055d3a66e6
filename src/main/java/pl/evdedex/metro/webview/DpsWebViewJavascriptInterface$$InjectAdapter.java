/*
 * Dagger members-injection adapter for DpsWebViewJavascriptInterface. attach resolves the
 * ExternalIntentHandler and ThreadUtils bindings through the linker, and getDependencies declares
 * both as members-injection dependencies. injectMembers then assigns each binding's instance to
 * the matching package-visible field. The linker must attach this adapter before injectMembers is
 * used.
 */
package pl.evdedex.metro.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.utils.ExternalIntentHandler;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface>  implements MembersInjector<DpsWebViewJavascriptInterface> {
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<ThreadUtils> _threadUtils;

    public DpsWebViewJavascriptInterface$$InjectAdapter() {
        // A null provide key with a members/ key means this binding injects fields into an
        // instance it is given and never creates one.
        super(null, "members/pl.evdedex.metro.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
    }

    @Override
    public void attach(Linker linker) {
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.evdedex.metro.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(DpsWebViewJavascriptInterface object) {
        // Each call reads from the bindings again, so every injected interface object gets
        // whatever instance the binding supplies at that moment.
        object._externalIntentHandler = _externalIntentHandler.get();
        object._threadUtils = _threadUtils.get();
    }
}
