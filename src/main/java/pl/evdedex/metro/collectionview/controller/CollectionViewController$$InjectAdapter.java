/*
 * Wires the dependencies of CollectionViewController into Dagger's runtime object graph. The
 * binding is registered under a "members/" key with no provide key, so it only fills fields of a
 * controller that was created elsewhere. attach must run first: it asks the Linker for one binding
 * per injected field, keyed by the fully qualified type name. getDependencies then reports those
 * twelve bindings as member-injection dependencies, and injectMembers copies each binding's get()
 * result into the matching package-private field of the controller.
 */
package pl.evdedex.metro.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.content.MediaPlaybackManager;
import pl.evdedex.metro.content.MemoryManager;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.operation.article.ApplicationDownloadManager;
import pl.evdedex.metro.placeholder.peekaboo.PeekabooManager;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.ViewFactory;

/**
 * A {@code Binding<CollectionViewController>} implementation which satisfies
 * Dagger's infrastructure requirements including injecting dependent fields.
 */
public final class CollectionViewController$$InjectAdapter extends Binding<CollectionViewController>
    implements MembersInjector<CollectionViewController> {
  /**
   * One Linker-supplied binding per injected controller field. Each stays null until attach runs,
   * so attach must come before getDependencies or injectMembers.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityFactory> _entityFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<ApplicationDownloadManager> _applicationDownloadManager;

  public CollectionViewController$$InjectAdapter() {
    // The null provide key together with the "members/" key marks this as a members-only binding.
    // NOT_SINGLETON means the binding is not scoped to one instance.
    super(null, "members/pl.evdedex.metro.collectionview.controller.CollectionViewController", NOT_SINGLETON, CollectionViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Every request names the controller class as the type that requires the binding, and resolves
    // the key with the class loader that loaded this adapter.
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", CollectionViewController.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("pl.evdedex.metro.model.factory.EntityFactory", CollectionViewController.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("pl.evdedex.metro.utils.factories.ViewFactory", CollectionViewController.class, getClass().getClassLoader());
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("pl.evdedex.metro.collectionview.controller.ViewControllerFactory", CollectionViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("pl.evdedex.metro.content.MemoryManager", CollectionViewController.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pl.evdedex.metro.utils.concurrent.ThreadUtils", CollectionViewController.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("pl.evdedex.metro.content.MediaPlaybackManager", CollectionViewController.class, getClass().getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>)linker.requestBinding("pl.evdedex.metro.placeholder.peekaboo.PeekabooManager", CollectionViewController.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("pl.evdedex.metro.utils.NetworkUtils", CollectionViewController.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("pl.evdedex.metro.entitlement.EntitlementService", CollectionViewController.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>)linker.requestBinding("pl.evdedex.metro.collectionview.controller.CollectionViewUtils", CollectionViewController.class, getClass().getClassLoader());
    _applicationDownloadManager = (Binding<ApplicationDownloadManager>)linker.requestBinding("pl.evdedex.metro.operation.article.ApplicationDownloadManager", CollectionViewController.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather dependencies for the set of deps that must be
   * injected into the {@link CollectionViewController} instance
   * constructed from injections or when the non-injected members additionally
   * need injecting.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the member-injection set is filled. The get-time set stays empty because the controller
    // is built with its own constructor, and only its fields come from the graph.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_applicationDownloadManager);
  }

  /**
   * Injects all the dependent field (and superclass) members.
   */
  @Override
  public void injectMembers(CollectionViewController object) {
    // The controller's constructor calls inject(this) on the application graph before it reads any
    // of these fields. Every field below is therefore set before the constructor first uses
    // _collectionViewUtils, _viewFactory or the other injected services.
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._mediaManager = _mediaManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._applicationDownloadManager = _applicationDownloadManager.get();
  }
}
