package pl.evdedex.metro.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.collectionview.pinning.PinManager;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.DpsActivity;

/**
 * A binding for {@link PreflightProfileActivity}'s constructor and members.
 */
public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity>
        implements MembersInjector<PreflightProfileActivity>, Provider<PreflightProfileActivity> {
    private Binding<PinManager> _pinManager;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<DpsActivity> supertype;

    public PreflightProfileActivity$$InjectAdapter() {
        // False means the binding is not a singleton, so each get builds a new activity.
        super("pl.evdedex.metro.preflightview.PreflightProfileActivity", "members/pl.evdedex.metro.preflightview.PreflightProfileActivity", false, PreflightProfileActivity.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", PreflightProfileActivity.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>)linker.requestBinding("pl.evdedex.metro.collectionview.pinning.PinManager", PreflightProfileActivity.class, getClass().getClassLoader());
        // A members-only binding for DpsActivity, so the superclass's injected fields are filled
        // too. The extra flags allow DpsActivity to have no injections of its own.
        supertype = (Binding<DpsActivity>)linker.requestBinding("members/pl.evdedex.metro.utils.DpsActivity", PreflightProfileActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Append the bindings that are required to be injected and annotated elements, if any, to the
     * supplied sets.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_pinManager);
        // supertype is in the members set so that injectMembers can forward to it.
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects a new instance of {@link PreflightProfileActivity} by linking() all the injectable elements.
     */
    @Override
    public PreflightProfileActivity get() {
        // As with PreflightModel, the constructor already injects from the graph, and
        // injectMembers sets the fields again.
        PreflightProfileActivity result = new PreflightProfileActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the supplied instance's injectable elements by linking() their dependencies.
     */
    @Override
    public void injectMembers(PreflightProfileActivity object) {
        object._deviceUtils = _deviceUtils.get();
        object._pinManager = _pinManager.get();
        // The superclass fields are injected after this class's own fields.
        supertype.injectMembers(object);
    }
}
