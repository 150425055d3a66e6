/*
 * Fills PreflightModel's static SignalFactory field from the graph. attach looks the binding up by
 * type name and inject writes its value, which has to happen before any PreflightModel is
 * constructed because the constructor calls createSignal on that field.
 */
package pl.evdedex.metro.preflightview;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.metro.signal.SignalFactory;

public final class PreflightModel$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding(
                "pl.evdedex.metro.signal.SignalFactory",
                PreflightModel.class,
                getClass().getClassLoader());
    }

    @Override
    public void inject() {
        PreflightModel._signalFactory = _signalFactory.get();
    }
}
