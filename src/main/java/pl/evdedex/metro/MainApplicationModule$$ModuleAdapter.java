/*
 * Supplies Dagger's object graph with MainApplicationModule's metadata and bindings.
 * ModuleAdapter's constructor records the members-injection keys, the classes for static injection
 * and the included modules. When the graph is built, getBindings registers one ProvidesBinding per
 * @Provides method under its key string. The Linker then calls attach on the adapter that has a
 * dependency, and each adapter's get delegates to the module instance it was built with. Every
 * adapter holds that same module, so all bindings read the one MainApplication. Bindings are
 * looked up by string, so each key must match the type's name exactly.
 */
package pl.evdedex.metro;

import android.content.Context;
import android.content.res.Resources;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.analytics.metrics.ReferralMetrics;
import pl.evdedex.metro.auth.AuthenticationProvider;
import pl.evdedex.metro.entitlement.EntitlementService;

/**
 * Dagger 1 adapter of MainApplicationModule, written by hand like the $$InjectAdapter files (the
 * build runs no annotation processor, and Dagger 1.2.5 has no reflective module adapter).
 * INJECTS lists every class that is injected through ObjectGraph.inject: the ones that inject
 * themselves, the operations of OperationFactory, the entities of EntityFactory and the handler of
 * AuthenticationHandlerFactory. STATIC_INJECTIONS lists the classes with static @Inject fields.
 */
public final class MainApplicationModule$$ModuleAdapter extends ModuleAdapter<MainApplicationModule> {
  /**
   * Each entry is "members/" followed by the binary class name, so a nested class uses "$", as
   * DpsAbstractWebView$WebViewGestureListener does. ObjectGraph.inject accepts an instance only if
   * its class key is listed here. A class that calls inject on itself, or is injected through a
   * factory, must therefore be added to this list.
   */
  private static final String[] INJECTS = {
      "members/pl.evdedex.metro.MainApplication",
      "members/pl.evdedex.metro.analytics.OverlayTracker",
      "members/pl.evdedex.metro.analytics.VideoOverlayTracker",
      "members/pl.evdedex.metro.auth.AuthenticationFragment",
      "members/pl.evdedex.metro.auth.AuthenticationHandler",
      "members/pl.evdedex.metro.collectionview.CollectionActivity",
      "members/pl.evdedex.metro.collectionview.CollectionFragment",
      "members/pl.evdedex.metro.collectionview.controller.ArticleViewController",
      "members/pl.evdedex.metro.collectionview.controller.CollectionViewController",
      "members/pl.evdedex.metro.collectionview.controller.NavigationController",
      "members/pl.evdedex.metro.collectionview.drawer.DrawerView",
      "members/pl.evdedex.metro.collectionview.model.VideoOverlayViewModel",
      "members/pl.evdedex.metro.collectionview.paywall.MeteringDwellManager",
      "members/pl.evdedex.metro.collectionview.paywall.PaywallDialogFragment",
      "members/pl.evdedex.metro.collectionview.pinning.PinCollectionDialogFragment",
      "members/pl.evdedex.metro.collectionview.view.InvalidateLifecycleButton",
      "members/pl.evdedex.metro.downloadmanager.DpsDownloadManager",
      "members/pl.evdedex.metro.entitlement.Entitlement",
      "members/pl.evdedex.metro.glide.DpsContentElementFetcher",
      "members/pl.evdedex.metro.glide.DpsOkHttpFetcher",
      "members/pl.evdedex.metro.image.BitmapFactory",
      "members/pl.evdedex.metro.library.settings.SettingsFragment",
      "members/pl.evdedex.metro.library.settings.StorageSelectorFragment",
      "members/pl.evdedex.metro.model.Article",
      "members/pl.evdedex.metro.model.Banner",
      "members/pl.evdedex.metro.model.CardTemplate",
      "members/pl.evdedex.metro.model.Collection",
      "members/pl.evdedex.metro.model.CollectionChunks",
      "members/pl.evdedex.metro.model.Layout",
      "members/pl.evdedex.metro.model.PagedChunk",
      "members/pl.evdedex.metro.model.Publication",
      "members/pl.evdedex.metro.model.SharedResource",
      "members/pl.evdedex.metro.model.Tile",
      "members/pl.evdedex.metro.model.joins.ArticleSharedResource",
      "members/pl.evdedex.metro.model.joins.CollectionElement",
      "members/pl.evdedex.metro.model.joins.LayoutCardTemplate",
      "members/pl.evdedex.metro.model.joins.UnversionedReference",
      "members/pl.evdedex.metro.model.preflight.MasterAccount",
      "members/pl.evdedex.metro.preflightview.PreflightDrawerActivity",
      "members/pl.evdedex.metro.preflightview.PreflightLoginActivity",
      "members/pl.evdedex.metro.preflightview.PreflightModel",
      "members/pl.evdedex.metro.preflightview.PreflightProfileActivity",
      "members/pl.evdedex.metro.webview.DpsWebViewClient",
      "members/pl.evdedex.metro.webview.DpsWebViewGestureListener",
      "members/pl.evdedex.metro.webview.DpsWebViewJavascriptInterface",
      "members/pl.evdedex.metro.webview.InAppBrowserClient",
      "members/pl.evdedex.metro.browseview.view.CardView",
      "members/pl.evdedex.metro.collectionview.controller.FixedLayoutArticleContentViewController",
      "members/pl.evdedex.metro.collectionview.controller.HtmlArticleContentViewController",
      "members/pl.evdedex.metro.collectionview.view.SplashScreenView",
      "members/pl.evdedex.metro.content.ScrollView2D",
      "members/pl.evdedex.metro.content.overlays.AudioOverlayView",
      "members/pl.evdedex.metro.content.overlays.ImageSequenceOverlayView",
      "members/pl.evdedex.metro.content.overlays.ScrollableFrameOverlayView",
      "members/pl.evdedex.metro.content.overlays.VideoOverlayView",
      "members/pl.evdedex.metro.content.overlays.ImagePanOverlayView",
      "members/pl.evdedex.metro.webview.DpsAbstractWebView$WebViewGestureListener",
      "members/pl.evdedex.metro.downloadmanager.DpsDownloadRunnable",
      "members/pl.evdedex.metro.operation.article.CollectionDownloadManager",
      "members/pl.evdedex.metro.preflightview.PreflightProjectsFragment",
      "members/pl.evdedex.metro.operation.PurchaseOperation",
      "members/pl.evdedex.metro.operation.RefreshEntitlementsOperation",
      "members/pl.evdedex.metro.operation.RefreshOffersOperation",
      "members/pl.evdedex.metro.operation.SignInOperation",
      "members/pl.evdedex.metro.operation.SignOutOperation",
      "members/pl.evdedex.metro.operation.article.ArticleDownloadAndParseOperation",
      "members/pl.evdedex.metro.operation.article.ArticleDownloadAndParseOperationBucket",
      "members/pl.evdedex.metro.operation.article.ArticleDownloadAndParseOperationList",
      "members/pl.evdedex.metro.operation.article.ArticlePreDownloadOperation",
      "members/pl.evdedex.metro.operation.article.ArticleSharedResourcesDownloadOperationList",
      "members/pl.evdedex.metro.operation.article.ArticleUpdateAndDownloadOperationList",
      "members/pl.evdedex.metro.operation.article.ArticleUpdateOperationList",
      "members/pl.evdedex.metro.operation.article.ManifestJsonDownloadOperation",
      "members/pl.evdedex.metro.operation.article.ManifestJsonParseOperation",
      "members/pl.evdedex.metro.operation.article.ManifestXmlDownloadOperation",
      "members/pl.evdedex.metro.operation.article.ManifestXmlParseOperation",
      "members/pl.evdedex.metro.operation.article.RefreshProductIdsOperation",
      "members/pl.evdedex.metro.operation.article.SetArticleSharedResourcesOperation",
      "members/pl.evdedex.metro.operation.article.SharedResourceDownloadOperation",
      "members/pl.evdedex.metro.operation.article.SharedResourceDownloadOperationList",
      "members/pl.evdedex.metro.operation.article.SharedResourceJsonDownloadOperation",
      "members/pl.evdedex.metro.operation.article.SharedResourceJsonParseOperation",
      "members/pl.evdedex.metro.operation.article.SharedResourcesDownloadOperationBucket",
      "members/pl.evdedex.metro.operation.article.TileDownloadOperation",
      "members/pl.evdedex.metro.operation.article.TileSetDownloadedOperation",
      "members/pl.evdedex.metro.operation.collection.CollectionElementsDownloadOperationBucket",
      "members/pl.evdedex.metro.operation.collection.CollectionLoadElementsOperation",
      "members/pl.evdedex.metro.operation.collection.CollectionLoadMoreElementsOperation",
      "members/pl.evdedex.metro.operation.pinning.ClearPinFlagsOperation",
      "members/pl.evdedex.metro.operation.pinning.PinCollectionArticlesOperation",
      "members/pl.evdedex.metro.operation.pinning.PinCollectionBrowsePageOperation",
      "members/pl.evdedex.metro.operation.pinning.PinCollectionOperationList",
      "members/pl.evdedex.metro.operation.pinning.PinCollectionPagedChunksOperation",
      "members/pl.evdedex.metro.operation.pinning.SetPinInProgressOperation",
      "members/pl.evdedex.metro.operation.pinning.SetPinnedOperation",
      "members/pl.evdedex.metro.operation.pinning.SetPinnedWithErrorOperation",
      "members/pl.evdedex.metro.operation.pinning.UnpinCollectionOperation",
      "members/pl.evdedex.metro.operation.pinning.UpdatePinnedCollectionOperationList",
      "members/pl.evdedex.metro.operation.purge.ArticlePurgeOperation",
      "members/pl.evdedex.metro.operation.purge.CollectionPurgeOperation",
      "members/pl.evdedex.metro.operation.purge.SharedResourcePurgeOperation",
      "members/pl.evdedex.metro.operation.purge.UpdateAccessedTimeOperation",
      "members/pl.evdedex.metro.operation.refresh.CollectionRefreshOperation",
      "members/pl.evdedex.metro.operation.refresh.EntityRefreshOperation",
      "members/pl.evdedex.metro.operation.refresh.LayoutRefreshOperation",
      "members/pl.evdedex.metro.operation.update.CollectionUpdateCheckOperation",
      "members/pl.evdedex.metro.operation.update.EntityUpdateCheckOperation",
      "members/pl.evdedex.metro.operation.update.PublicationUpdateCheckOperation",
  };
  private static final Class<?>[] STATIC_INJECTIONS = {
      pl.evdedex.metro.model.Collection.class,
      pl.evdedex.metro.model.CollectionChunks.class,
      pl.evdedex.metro.model.ContentElement.class,
      pl.evdedex.metro.model.PagedChunk.class,
      pl.evdedex.metro.model.joins.CollectionElement.class,
      pl.evdedex.metro.model.joins.LayoutCardTemplate.class,
      pl.evdedex.metro.model.joins.UnversionedReference.class,
      pl.evdedex.metro.image.BitmapFactory.class,
      pl.evdedex.metro.collectionview.controller.CollectionViewUtils.class,
      pl.evdedex.metro.pdf.MuPdfLibrary.class,
      pl.evdedex.metro.preflightview.PreflightModel.class,
      pl.evdedex.metro.entitlement.Entitlement.class,
      pl.evdedex.metro.model.Article.class,
      pl.evdedex.metro.model.Banner.class,
      pl.evdedex.metro.model.CardTemplate.class,
      pl.evdedex.metro.model.Layout.class,
      pl.evdedex.metro.model.Publication.class,
      pl.evdedex.metro.model.SharedResource.class,
      pl.evdedex.metro.model.Tile.class,
      pl.evdedex.metro.model.joins.ArticleSharedResource.class,
      pl.evdedex.metro.model.preflight.MasterAccount.class,
      pl.evdedex.metro.utils.UriUtils.class,
  };
  private static final Class<?>[] INCLUDES = { };

  /**
   * overrides is false, so a key this module shares with another module in the same graph is a
   * duplicate-binding error, not a replacement.
   */
  public MainApplicationModule$$ModuleAdapter() {
    // complete = false, library = true: bindings of classes that are not in the build do not
    // break the graph, and unused bindings are allowed.
    super(MainApplicationModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, false /*complete*/, true /*library*/);
  }

  /**
   * Called with the module instance given to ObjectGraph.create. Each key is the canonical name of
   * the provided type, which is the form an injection point of that type asks for.
   */
  @Override
  public void getBindings(BindingsGroup bindings, MainApplicationModule module) {
    bindings.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // get reads MainApplication's graph field at call time. onCreate assigns that field as soon as
    // ObjectGraph.create returns, before injectStatics and inject run, so injections made there
    // already see the graph.
    bindings.contributeProvidesBinding("dagger.ObjectGraph", new ProvideObjectGraphProvidesAdapter(module));
    // Requests for AuthenticationProvider are answered with the EntitlementService object, through
    // provideAuthenticationProvider.
    bindings.contributeProvidesBinding("pl.evdedex.metro.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    bindings.contributeProvidesBinding("pl.evdedex.metro.analytics.metrics.ReferralMetrics", new ProvideReferralMetricsProvidesAdapter(module));
  }

  /**
   * Dagger calls newModule only when it is given a module class instead of an instance. Throwing
   * makes that misuse fail at once, rather than building a module with no application.
   */
  @Override
  protected MainApplicationModule newModule() {
    // The module needs the application; ObjectGraph.create is given an instance.
    throw new UnsupportedOperationException("MainApplicationModule has no no-argument constructor");
  }

  /**
   * NOT_SINGLETON, yet every call returns the same application object, so caching would gain
   * nothing.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    private final MainApplicationModule module;

    public ProvideContextProvidesAdapter(MainApplicationModule module) {
      // The arguments are the key, the singleton flag, and the module class and method names,
      // which Dagger uses to describe the binding in its error messages.
      super("android.content.Context", NOT_SINGLETON, "pl.evdedex.metro.MainApplicationModule", "provideContext");
      this.module = module;
      // Marks this binding as allowed to go unused, matching library = true on the module.
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideContext();
    }
  }

  /**
   * No dependencies, so there is no attach override. Each request calls getResources on the
   * application again.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources> implements Provider<Resources> {
    private final MainApplicationModule module;

    public ProvideResourcesProvidesAdapter(MainApplicationModule module) {
      super("android.content.res.Resources", NOT_SINGLETON, "pl.evdedex.metro.MainApplicationModule", "provideResources");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * The graph field holds one graph, so NOT_SINGLETON still hands out the same ObjectGraph each
   * time.
   */
  public static final class ProvideObjectGraphProvidesAdapter extends ProvidesBinding<ObjectGraph> implements Provider<ObjectGraph> {
    private final MainApplicationModule module;

    public ProvideObjectGraphProvidesAdapter(MainApplicationModule module) {
      super("dagger.ObjectGraph", NOT_SINGLETON, "pl.evdedex.metro.MainApplicationModule", "provideObjectGraph");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      return module.provideObjectGraph();
    }
  }

  /**
   * The only adapter with a dependency, which it resolves through attach and reports through
   * getDependencies.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final MainApplicationModule module;
    /**
     * Null until attach runs. The Linker links bindings before any get, so get does not see it
     * unset.
     */
    private Binding<EntitlementService> entitlementService;

    public ProvideAuthenticationProviderProvidesAdapter(MainApplicationModule module) {
      super("pl.evdedex.metro.auth.AuthenticationProvider", NOT_SINGLETON, "pl.evdedex.metro.MainApplicationModule", "provideAuthenticationProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // The module class is passed as the binding that requires EntitlementService, for error
      // messages. The class loader lets the Linker build a binding for EntitlementService if no
      // module provides one.
      entitlementService = (Binding<EntitlementService>) linker.requestBinding("pl.evdedex.metro.entitlement.EntitlementService", MainApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the binding lets the graph validate and link EntitlementService together with
      // this binding. injectMembersBindings stays empty because nothing is field-injected here.
      getBindings.add(entitlementService);
    }

    /**
     * Each call asks the linked binding for an EntitlementService and passes it through
     * provideAuthenticationProvider, which returns that same object typed as
     * AuthenticationProvider.
     */
    @Override
    public AuthenticationProvider get() {
      // EntitlementService is a singleton, so every provider is the same instance.
      return module.provideAuthenticationProvider(entitlementService.get());
    }
  }

  public static final class ProvideReferralMetricsProvidesAdapter extends ProvidesBinding<ReferralMetrics> implements Provider<ReferralMetrics> {
    private final MainApplicationModule module;

    public ProvideReferralMetricsProvidesAdapter(MainApplicationModule module) {
      // IS_SINGLETON: one ReferralMetrics is shared by all users (@Singleton on the method).
      super("pl.evdedex.metro.analytics.metrics.ReferralMetrics", IS_SINGLETON, "pl.evdedex.metro.MainApplicationModule", "provideReferralMetrics");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ReferralMetrics get() {
      // Builds a new ReferralMetrics on each call. Reuse comes only from Dagger wrapping this
      // IS_SINGLETON binding, so that get runs once per graph.
      return module.provideReferralMetrics();
    }
  }
}
