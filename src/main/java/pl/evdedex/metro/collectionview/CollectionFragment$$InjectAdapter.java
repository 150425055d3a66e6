package pl.evdedex.metro.collectionview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.analytics.AnalyticsTracker;
import pl.evdedex.metro.collectionview.controller.CollectionViewUtils;
import pl.evdedex.metro.collectionview.controller.ViewControllerFactory;
import pl.evdedex.metro.signal.SignalFactory;

/**
 * A binding from the generated class to help get instances and inject members.  This class
 * should not be customized; it may be overwritten.
 * <p/>
 * Disabling this class will prevent your object graph from compiling.
 */
public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment> implements MembersInjector<CollectionFragment>, Provider<CollectionFragment> {
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<CollectionViewUtils> _collectionViewUtils;
    private Binding<SignalFactory> _signalFactory;

    public CollectionFragment$$InjectAdapter() {
        // The keys must match the ones the object graph uses. false marks the binding as not a
        // singleton, so every get() builds a new fragment.
        super("pl.evdedex.metro.collectionview.CollectionFragment", "members/pl.evdedex.metro.collectionview.CollectionFragment", false, CollectionFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // attach must run before get or injectMembers, otherwise the bindings below are still
        // null.
        _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("pl.evdedex.metro.collectionview.controller.ViewControllerFactory",
                CollectionFragment.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("pl.evdedex.metro.analytics.AnalyticsTracker",
                CollectionFragment.class, getClass().getClassLoader());
        _collectionViewUtils = (Binding<CollectionViewUtils>)linker.requestBinding("pl.evdedex.metro.collectionview.controller.CollectionViewUtils",
                CollectionFragment.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("pl.evdedex.metro.signal.SignalFactory",
                CollectionFragment.class, getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Everything goes into injectMembersBindings, because the fragment takes no constructor
        // dependencies.
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_collectionViewUtils);
        injectMembersBindings.add(_signalFactory);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<CollectionFragment>}.
     */
    @Override
    public CollectionFragment get() {
        // The constructor already injects itself through the application graph. injectMembers then
        // assigns the same fields again from this adapter's bindings.
        CollectionFragment result = new CollectionFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying the contract for {@code MembersInjector<CollectionFragment>}.
     */
    @Override
    public void injectMembers(CollectionFragment object) {
        // These assignments need the fragment's fields to stay package-visible and in this
        // package.
        object._controllerFactory = _controllerFactory.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._collectionViewUtils = _collectionViewUtils.get();
        object._signalFactory = _signalFactory.get();
    }
}
