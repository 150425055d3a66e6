/*
 * Supplies PinManager instances to the Dagger object graph through constructor injection. The
 * linker first calls attach, which resolves one binding per constructor argument by its fully
 * qualified key. getDependencies then reports those bindings so the graph can link and validate
 * them. Finally, get builds a PinManager from their current values. attach must run before get, or
 * every binding field is still null.
 */
package pl.evdedex.metro.collectionview.pinning;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.ActivityLifecycleService;
import pl.evdedex.metro.utils.DatabaseUtils;
import pl.evdedex.metro.utils.ExceptionUtils;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * Binding that creates {@link PinManager} through its {@link javax.inject.Inject}-annotated
 * constructor.
 */
public final class PinManager$$InjectAdapter extends Binding<PinManager> implements Provider<PinManager> {
  /**
   * Bindings for the nine constructor arguments, filled by attach and read by get, in the same
   * order as the PinManager constructor's parameters.
   */
  private Binding<OperationFactory> operationFactory;

  private Binding<BackgroundExecutor> executor;

  private Binding<SignalFactory> signalFactory;

  private Binding<NetworkUtils> networkUtils;

  private Binding<ActivityLifecycleService> activityLifecycleService;

  private Binding<DatabaseUtils> databaseUtils;

  private Binding<PreferencesService> preferenceService;

  private Binding<CollectionEvents> collectionEvents;

  private Binding<ExceptionUtils> exceptionUtils;

  public PinManager$$InjectAdapter() {
    // The two keys are PinManager's provide key and members-injection key. true marks the binding
    // as a singleton, so the graph reuses the first instance built. PinManager.class is recorded
    // as the requester.
    super("pl.evdedex.metro.collectionview.pinning.PinManager", "members/pl.evdedex.metro.collectionview.pinning.PinManager", true, PinManager.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request names PinManager.class as the requesting type and passes this class's loader
    // for resolving the key.
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("pl.evdedex.metro.operation.OperationFactory", PinManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", PinManager.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.metro.signal.SignalFactory", PinManager.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.metro.utils.NetworkUtils", PinManager.class, getClass().getClassLoader());
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("pl.evdedex.metro.utils.ActivityLifecycleService", PinManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("pl.evdedex.metro.utils.DatabaseUtils", PinManager.class, getClass().getClassLoader());
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.metro.utils.PreferencesService", PinManager.class, getClass().getClassLoader());
    collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("pl.evdedex.metro.analytics.CollectionEvents", PinManager.class, getClass().getClassLoader());
    exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("pl.evdedex.metro.utils.ExceptionUtils", PinManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the get bindings are filled, because PinManager receives everything through its
    // constructor and has no injected fields; injectMembersBindings is left untouched.
    getBindings.add(operationFactory);
    getBindings.add(executor);
    getBindings.add(signalFactory);
    getBindings.add(networkUtils);
    getBindings.add(activityLifecycleService);
    getBindings.add(databaseUtils);
    getBindings.add(preferenceService);
    getBindings.add(collectionEvents);
    getBindings.add(exceptionUtils);
  }

  @Override
  public PinManager get() {
    // Arguments are passed by position, so their order must match the constructor's parameter
    // list. Each get returns whatever that dependency's own binding supplies.
    PinManager result = new PinManager(operationFactory.get(), executor.get(), signalFactory.get(), networkUtils.get(), activityLifecycleService.get(), databaseUtils.get(), preferenceService.get(), collectionEvents.get(), exceptionUtils.get());
    return result;
  }
}
