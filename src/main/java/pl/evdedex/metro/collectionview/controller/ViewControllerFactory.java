/*
 * Builds the controllers, managers and context objects of the collection view. Each receives the
 * subset of injected services it needs, so callers supply only per-call arguments such as the
 * activity, element and distance from focus. createEntityViewController picks an article or a
 * browse controller by the runtime type of the element's content.
 * createArticleContentViewController picks an HTML or fixed-layout controller by asking
 * ArticleViewUtils. createCollectionContext hands the factory itself to the new context, and since
 * the services only arrive by members injection after construction, no create method is usable
 * before that finishes.
 */
package pl.evdedex.metro.collectionview.controller;

import android.support.v7.app.AppCompatActivity;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.analytics.ArticleEvents;
import pl.evdedex.metro.analytics.BannerEvents;
import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.analytics.metrics.ReferralMetrics;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.collectionview.CollectionActivity;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.CollectionFragment;
import pl.evdedex.metro.collectionview.paywall.MeteringDwellManager;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.article.ApplicationDownloadManager;
import pl.evdedex.metro.operation.article.CollectionDownloadManager;
import pl.evdedex.metro.operation.purge.PurgeManager;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.ViewFactory;

/**
 * Dagger keeps one instance of this class per object graph, so every object created here gets the
 * same injected service instances.
 */
@Singleton
public class ViewControllerFactory {

	/**
	 * These fields are package-private so the injection adapter in this package can assign them
	 * directly. They are null until injection, and the create methods pass them on unchanged.
	 */
	@Inject SignalFactory _signalFactory;
	@Inject ArticleViewUtils _articleViewUtils;
	@Inject SettingsService _settingsService;
	@Inject ThreadUtils _threadUtils;
	@Inject BackgroundExecutor _executor;
	@Inject DeviceUtils _deviceUtils;
	@Inject ViewFactory _viewFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject CollectionEvents _collectionEvents;
	@Inject ArticleEvents _articleEvents;
	@Inject BannerEvents _bannerEvents;
	@Inject ReferralMetrics _referralMetrics;
	@Inject EntitlementService _entitlementService;
	@Inject AuthenticationModel _authenticationModel;
	@Inject OperationFactory _operationFactory;
	@Inject PreferencesService _preferencesService;
	@Inject PurgeManager _purgeManager;

	@Inject
	public ViewControllerFactory() {}
	
	/**
	 * distanceFromFocusElement, visibleToUser and preventNewDownloads are passed through
	 * unchanged. The article branch gets the content already cast to Article, while the browse
	 * branch gets only the collection element but a wider set of analytics and operation services.
	 */
	public AbstractEntityViewController createEntityViewController(CollectionContext context, CollectionElement collectionElement, int distanceFromFocusElement, boolean visibleToUser, boolean preventNewDownloads) {
		AbstractEntityViewController entityViewController;
		
		ContentElement<?> contentElement = collectionElement.getContentElement();
		
		if (contentElement instanceof Article) {
			entityViewController = new ArticleViewController(context, collectionElement, (Article)contentElement, distanceFromFocusElement, visibleToUser, preventNewDownloads, _viewFactory, _executor, _threadUtils, _deviceUtils, _signalFactory, _articleViewUtils);
		} else if (contentElement instanceof Collection) {
			entityViewController = new BrowseViewController(context, collectionElement, distanceFromFocusElement, visibleToUser, preventNewDownloads, _threadUtils, _executor, _settingsService, _deviceUtils, _viewFactory, _networkUtils, _collectionEvents, _articleEvents, _bannerEvents, _signalFactory, _operationFactory, _purgeManager);
		} else {
			// Content that is neither an Article nor a Collection ends here. A null content
			// element also fails both instanceof tests and then throws NullPointerException from
			// getClass instead.
			throw new IllegalArgumentException("Unhandled collection element type: " + contentElement.getClass().getSimpleName());
		}
		
		return entityViewController;
	}
	
	/**
	 * The choice rests only on isHtmlArticle. visibleToUser reaches the fixed-layout controller
	 * alone.
	 */
	public AbstractArticleContentViewController createArticleContentViewController(CollectionContext context, CollectionElement collectionElement, int distanceFromFocusElement, boolean visibleToUser) {
		AbstractArticleContentViewController entityViewController;
		
		if (_articleViewUtils.isHtmlArticle(collectionElement.getContentElement())) {
			entityViewController = new HtmlArticleContentViewController(context, collectionElement, distanceFromFocusElement, _signalFactory, _collectionEvents, _articleEvents);
		} else {
			entityViewController = new FixedLayoutArticleContentViewController(context, collectionElement, distanceFromFocusElement, visibleToUser, _signalFactory, _collectionEvents, _articleEvents);
		}
		
		return entityViewController;
	}

	public CollectionViewController createCollectionViewController(CollectionActivity activity, HudViewController hudViewController, CollectionFragment collectionFragment, LoadAt loadAt) {
		return new CollectionViewController(activity, hudViewController, collectionFragment, loadAt);
	}

	/**
	 * Accepts any AppCompatActivity rather than a CollectionActivity.
	 */
	public HudViewController createHudViewController(AppCompatActivity activity) {
		return new HudViewController(activity, _threadUtils, _referralMetrics, _executor, _networkUtils, _entitlementService, _authenticationModel, _viewFactory, _preferencesService);
	}

	public CollectionContext createCollectionContext(CollectionActivity activity,
													 HudViewController hudViewController,
													 CollectionElement rootCollectionElement,
													 UnversionedReference<Publication> publicationReference,
													 CollectionElement drawerCollectionElement,
													 CollectionFragment collectionFragment,
													 ApplicationDownloadManager applicationDownloadManager) {
		// Passing this gives the context the same singleton factory, so code holding a context can
		// call these create methods too.
		return new CollectionContext(activity, hudViewController, rootCollectionElement, publicationReference, drawerCollectionElement, collectionFragment, applicationDownloadManager, this);
	}

	public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment fragment) {
		return new OverlayBindingActionService(_executor, fragment);
	}

	public CollectionDownloadManager createCollectionDownloadManager(CollectionElement parentCollectionElement, CollectionScrollPositionManager scrollPositionManager) {
		return new CollectionDownloadManager(parentCollectionElement, true, scrollPositionManager, _signalFactory);
	}

	public MeteringDwellManager createMeteringDwellManager(CollectionContext collectionContext, CollectionScrollPositionManager collectionScrollPositionManager) {
		return new MeteringDwellManager(collectionContext, collectionScrollPositionManager);
	}

	/**
	 * MeteringDwellManager and CollectionDownloadManager both take a scroll position manager, so
	 * one from this method must exist before either of them is created.
	 */
	public CollectionScrollPositionManager createCollectionScrollPositionManager(CollectionElement collectionElement, Collection originalCollection, CollectionScrollPositionManager.ScrollPositionManagerMode managerMode) {
		return new CollectionScrollPositionManager(collectionElement, originalCollection, managerMode, _signalFactory);
	}
}
