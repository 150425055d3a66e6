/*
 * Lets Dagger build and fill a ViewControllerFactory. Dagger's linker first calls attach, which
 * looks up one Binding per injected dependency by its fully qualified type name. getDependencies
 * then reports those same seventeen bindings so the graph can be linked. After that, get
 * constructs the factory with its no-argument constructor and passes it to injectMembers, which
 * pulls each value from its binding and writes it straight into the factory's package-private
 * fields. The binding fields are the state shared by these steps, so attach must run before get or
 * injectMembers.
 */
package pl.evdedex.metro.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.analytics.ArticleEvents;
import pl.evdedex.metro.analytics.BannerEvents;
import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.analytics.metrics.ReferralMetrics;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.purge.PurgeManager;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.ViewFactory;

/**
 * A {@code Binding<ViewControllerFactory>} implementation which satisfies
 * Dagger's infrastructure requirements by injecting the annotated fields.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ViewFactory> _viewFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<PreferencesService> _preferencesService;
  private Binding<PurgeManager> _purgeManager;

  public ViewControllerFactory$$InjectAdapter() {
    // The first key provides the object itself and the members/ key serves field injection only.
    // The true flag marks the binding as a singleton, matching the factory's @Singleton
    // annotation, and the class is recorded as the one requiring it.
    super("pl.evdedex.metro.collectionview.controller.ViewControllerFactory", "members/pl.evdedex.metro.collectionview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, which the linker resolves to a
    // binding in the graph. ViewControllerFactory.class is named as the requirer, and this
    // adapter's class loader is used to load the type.
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("pl.evdedex.metro.signal.SignalFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("pl.evdedex.metro.collectionview.controller.ArticleViewUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", ViewControllerFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pl.evdedex.metro.utils.concurrent.ThreadUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", ViewControllerFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("pl.evdedex.metro.utils.factories.ViewFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("pl.evdedex.metro.utils.NetworkUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>)linker.requestBinding("pl.evdedex.metro.analytics.CollectionEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>)linker.requestBinding("pl.evdedex.metro.analytics.ArticleEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _bannerEvents = (Binding<BannerEvents>)linker.requestBinding("pl.evdedex.metro.analytics.BannerEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding("pl.evdedex.metro.analytics.metrics.ReferralMetrics", ViewControllerFactory.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("pl.evdedex.metro.entitlement.EntitlementService", ViewControllerFactory.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("pl.evdedex.metro.auth.AuthenticationModel", ViewControllerFactory.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("pl.evdedex.metro.operation.OperationFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("pl.evdedex.metro.utils.PreferencesService", ViewControllerFactory.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("pl.evdedex.metro.operation.purge.PurgeManager", ViewControllerFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather all dependencies of the given {@code Binding}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because the
    // factory's constructor takes no arguments and all seventeen values arrive through fields.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_purgeManager);
  }

  /**
   * Returns a fully-initialized instance of {@code ViewControllerFactory}, injecting its dependencies.
   */
  @Override
  public ViewControllerFactory get() {
    // Construction and injection are separate steps so that injectMembers can also fill an
    // instance created elsewhere. Until the next line runs, every field of the new factory is
    // null.
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Assigns each field from its binding's get, in declaration order. If attach was never called,
   * the bindings are still null, and the first line throws NullPointerException.
   */
  @Override
  public void injectMembers(ViewControllerFactory object) {
    object._signalFactory = _signalFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
    object._viewFactory = _viewFactory.get();
    object._networkUtils = _networkUtils.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._entitlementService = _entitlementService.get();
    object._authenticationModel = _authenticationModel.get();
    object._operationFactory = _operationFactory.get();
    object._preferencesService = _preferencesService.get();
    object._purgeManager = _purgeManager.get();
  }
}
