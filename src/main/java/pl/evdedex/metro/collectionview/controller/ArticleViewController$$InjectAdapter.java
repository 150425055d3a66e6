/*
 * Dagger binding that fills the injected fields of an existing ArticleViewController. The graph
 * calls attach first, so the Linker resolves one binding per dependency by its key string.
 * getDependencies then reports those bindings, and injectMembers reads a value from each and
 * assigns it to the controller. The fields stay null until attach runs, so injectMembers depends
 * on that order.
 */
package pl.evdedex.metro.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.content.MemoryManager;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.purge.PurgeManager;
import pl.evdedex.metro.placeholder.peekaboo.PeekabooManager;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.PreferencesService;

/**
 * {@code Binding<ArticleViewController>} for {@link dagger.ObjectGraph} injection support, including implementation of {@link dagger.MembersInjector}
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<PreferencesService> _preferencesService;
  private Binding<PurgeManager> _purgeManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  /**
   * Binding for the AbstractEntityViewController members, so that the superclass's own injected
   * fields are filled by the same call.
   */
  private Binding<AbstractEntityViewController> supertype;

  public ArticleViewController$$InjectAdapter() {
    // A null provide key and a members key mean this binding can only inject into an instance
    // created elsewhere, never construct one. The false makes it non-singleton.
    super(null, "members/pl.evdedex.metro.collectionview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name. ArticleViewController.class is
    // passed as the class that needs the binding.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("pl.evdedex.metro.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("pl.evdedex.metro.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.metro.utils.PreferencesService", ArticleViewController.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("pl.evdedex.metro.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("pl.evdedex.metro.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("pl.evdedex.metro.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.metro.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.evdedex.metro.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
    // The "members/" prefix asks for the superclass's field-injection binding rather than a
    // provider of instances. The extra false and true flags are passed to the Linker for this
    // request.
    supertype = (Binding<AbstractEntityViewController>) linker.requestBinding("members/pl.evdedex.metro.collectionview.controller.AbstractEntityViewController", ArticleViewController.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into getBindings, because this
    // adapter never constructs the object.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleViewController object) {
    // Fields are assigned directly, so they must stay visible from this package. The controller's
    // constructor reads _preferencesService right after inject, so this field must be set by then.
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._preferencesService = _preferencesService.get();
    object._purgeManager = _purgeManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._operationFactory = _operationFactory.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    // Superclass fields are filled after the subclass's own fields.
    supertype.injectMembers(object);
  }

}
