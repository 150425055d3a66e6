/*
 * Wires dependencies into a CollectionActivity for the Dagger 1 runtime. The linker first calls
 * attach, which resolves one binding per injected field plus a members-only binding for the
 * DpsActivity supertype. getDependencies then reports all sixteen bindings so the graph can be
 * checked as a whole. At injection time injectMembers takes a value from each field binding,
 * writes it into the activity's package-visible field, and then lets the supertype binding fill
 * the inherited fields. get builds a new activity and runs member injection on it, for callers
 * that use the adapter as a Provider.
 */
package pl.evdedex.metro.collectionview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.analytics.metrics.ReferralMetrics;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.collectionview.controller.CollectionViewUtils;
import pl.evdedex.metro.collectionview.controller.ViewControllerFactory;
import pl.evdedex.metro.collectionview.gesture.DpsGestureDetector;
import pl.evdedex.metro.collectionview.gesture.DpsGestureListener;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.content.RendererFactory;
import pl.evdedex.metro.image.BitmapFactory;
import pl.evdedex.metro.preflightview.PreflightModel;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.DpsActivity;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.ViewFactory;

/**
 * A Dagger adapter for the {@link pl.evdedex.metro.collectionview.CollectionActivity} class.
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity> implements MembersInjector<CollectionActivity>, Provider<CollectionActivity> {
  /**
   * Each of these bindings stays null until attach runs. getDependencies and injectMembers
   * dereference them, so both depend on attach having been called first.
   */
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<DpsGestureListener> _gestureListener;
  private Binding<ViewFactory> _viewFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<PreflightModel> _preflightModel;
  /**
   * The members/ key requests a binding that injects DpsActivity's inherited fields into an
   * existing object rather than one that constructs a new instance.
   */
  private Binding<DpsActivity> supertype;

  public CollectionActivity$$InjectAdapter() {
    // The first key is used when the activity itself is requested and the second when only its
    // members are injected. Passing false makes this binding non-singleton, so each get builds a
    // fresh activity. CollectionActivity.class is recorded as the binding's source.
    super("pl.evdedex.metro.collectionview.CollectionActivity", "members/pl.evdedex.metro.collectionview.CollectionActivity", false, CollectionActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies (i.e. uses them).
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name of the field it feeds. CollectionActivity.class is
    // passed as the requester so that a missing binding is reported against this activity. The
    // adapter's class loader is used to resolve the type.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("pl.evdedex.metro.collectionview.controller.ViewControllerFactory", CollectionActivity.class, getClass().getClassLoader());
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("pl.evdedex.metro.content.RendererFactory", CollectionActivity.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("pl.evdedex.metro.image.BitmapFactory", CollectionActivity.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", CollectionActivity.class, getClass().getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("pl.evdedex.metro.collectionview.gesture.DpsGestureDetector", CollectionActivity.class, getClass().getClassLoader());
    _gestureListener = (Binding<DpsGestureListener>) linker.requestBinding("pl.evdedex.metro.collectionview.gesture.DpsGestureListener", CollectionActivity.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("pl.evdedex.metro.utils.factories.ViewFactory", CollectionActivity.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", CollectionActivity.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", CollectionActivity.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.metro.utils.PreferencesService", CollectionActivity.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("pl.evdedex.metro.analytics.metrics.ReferralMetrics", CollectionActivity.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("pl.evdedex.metro.collectionview.controller.CollectionViewUtils", CollectionActivity.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.ThreadUtils", CollectionActivity.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("pl.evdedex.metro.auth.AuthenticationModel", CollectionActivity.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("pl.evdedex.metro.preflightview.PreflightModel", CollectionActivity.class, getClass().getClassLoader());
    // The extra false argument means DpsActivity is not required to declare @Inject members of its
    // own for this request to succeed.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/pl.evdedex.metro.utils.DpsActivity", CollectionActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into the get set. The activity is
    // built with its no-argument constructor, so only field injection needs other bindings.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CollectionActivity get() {
    // The instance is constructed and then fully injected before it is returned, so the caller
    // receives it with its fields already set.
    CollectionActivity result = new CollectionActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionActivity object) {
    // Each get() asks the linked binding for a value. Whether that value is shared or newly
    // created depends on how the binding was declared, not on this adapter.
    object._controllerFactory = _controllerFactory.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._executor = _executor.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    object._viewFactory = _viewFactory.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._referralMetrics = _referralMetrics.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
    object._preflightModel = _preflightModel.get();
    // The subclass fields are assigned first and the DpsActivity binding runs last. Inherited
    // fields are therefore still unset while the assignments above execute.
    supertype.injectMembers(object);
  }

}
