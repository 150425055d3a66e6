package pl.evdedex.metro.collectionview.controller;

import android.content.res.Resources;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.articlemodel.LayoutType;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.view.ArticleView;
import pl.evdedex.metro.collectionview.view.EntityView;
import pl.evdedex.metro.collectionview.view.SplashScreenView;
import pl.evdedex.metro.content.MemoryManager;
import pl.evdedex.metro.content.delegates.IContentLifecycle;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.DynamicSizedImageHref;
import pl.evdedex.metro.model.enums.AccessState;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationBucket;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationList;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.OperationState;
import pl.evdedex.metro.operation.purge.PurgeManager;
import pl.evdedex.metro.placeholder.peekaboo.PeekabooManager;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.CalledFromWrongThreadException;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.ViewFactory;

/**
 * Controller class for a view that displays a single Article.
 *
 */
public class ArticleViewController extends AbstractEntityViewController {
	/** The view representing this entity. */
	private final ArticleView _articleView;
	
	/** The article model representing the data and state displayed by this view. */
	private final Article _article;
	
	@Inject ViewControllerFactory _controllerFactory;
	@Inject MemoryManager _memoryManager;
	@Inject PreferencesService _preferencesService;
	@Inject PurgeManager _purgeManager;
	@Inject PeekabooManager _peekabooManager;
	@Inject OperationFactory _operationFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject EntitlementService _entitlementService;

	/** The controller for the displayed article model. */
	private AbstractArticleContentViewController _contentController = null;
	
	/** This controller's published location in the collection of articles */
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	
	/** Set to true when this controller's content is currently visible to the user */
	private boolean _visibleToUser = false;
	
	/** The current update operation for the associated Article. */
	private OperationList _articleUpdateOperation = null;
	
	/** The current download and parse operation for the associated Article. */
	private OperationBucket _downloadAndParseOperation = null;
	
	/** True if the article needs an update operation before it can be displayed. */
	private volatile boolean _needsArticleUpdate = true;
	
	/** True if we should use the new UI for download during tile presentation. */
	private final boolean _enableTileDownloadUi;

	/**
	 * Default constructor
	 * @param context The CollectionContext this controller is a part of.
	 * @param collectionElement The CollectionElement to display technically.
	 * @param article The Article to display the contents of.
	 * @param distanceFromFocusArticle The distance in Articles this controller is from the focused controller.
	 * @param visibleToUser True if the controller is visibly in the same coordinate space as the collection.
	 * @param viewFactory Factory to create a view class to hold this controller's contents.
	 * @param backgroundExecutor The background executor on which data operations will be performed.
	 * @param threadUtils The object used to follow the main/UI thread.
	 * @param deviceUtils The object to read physical aspects of the display.
	 * @param signalFactory Factory to construct Signals.
	 */
	ArticleViewController(
			CollectionContext context,
			CollectionElement collectionElement,
			Article article,
			int distanceFromFocusArticle,
			boolean visibleToUser,
			boolean preventNewDownloads,
			ViewFactory viewFactory,
			BackgroundExecutor backgroundExecutor,
			ThreadUtils threadUtils, DeviceUtils deviceUtils, SignalFactory signalFactory,
			ArticleViewUtils articleViewUtils) {
		// Runs the shared base setup first, so _viewFactory, _context, _threadUtils and
		// _collectionElement used below are already set.
		super(context, collectionElement, article, distanceFromFocusArticle, preventNewDownloads, viewFactory, backgroundExecutor, threadUtils, deviceUtils, signalFactory);
		if(collectionElement == null) throw new IllegalArgumentException("Article must not be null");
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_enableTileDownloadUi = _preferencesService.getBoolean("EnableTileDownloadUi", false);
		_article = article;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
		_articleView = _viewFactory.createArticleView(_context.getActivity());
		_purgeManager.registerPurgeBlocker(_article, this, false);
		_article.getChangedSignal().add(_articleChangeHandler);
		_authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
		_needsArticleUpdate = articleViewUtils.needsUpdateOperation(_article, _collectionElement.getCollection());
		_entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);
		_entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
		// updateArticleDisplay() throws unless it runs on the main thread, so this constructor
		// must also run there.
		updateArticleDisplay();
	}
	
	@Override
	public void setMaxDimensions(Dimension maxDimensions, int entityIndex) {
		super.setMaxDimensions(maxDimensions, entityIndex);
		if(_contentController != null) _contentController.setMaxDimensions(_maxDimension);
	}
	
	/**
	 * Display the AbstractArticleContentViewController, if and only if the view is ready for it.
	 */
	private final Runnable _updateArticleContentRunnable = new Runnable() {
		@Override
		public void run() {
			// The memory manager is told only when content was actually attached, not on every
			// redisplay request.
			if(updateArticleDisplay()) {
			    _memoryManager.onLifecycleWindowsInvalidated();
			}
		}
	};
	
	/**
	 * Download Operation statuses with Strings to supply to the SplashScreenView
	 */
	private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap = new HashMap<OperationState, String>();

	static {
		// Resolved once, when the class loads, so the application context must exist before the
		// first controller is created.
		Resources resources = MainApplication.getAppContext().getResources();
		
		String defaultSubtitle = resources.getString(R.string.downloading);
		String pausedSubtitle = resources.getString(R.string.downloading_paused);
		
		// States missing from this map, such as FAILED, get no downloading subtitle.
		_splashScreenDownloadingTextMap.put(OperationState.ACTIVE, defaultSubtitle);
		_splashScreenDownloadingTextMap.put(OperationState.COMPLETED, defaultSubtitle);
		_splashScreenDownloadingTextMap.put(OperationState.PAUSED, pausedSubtitle);
	}

	/**
	 * Handle the removal of the article update operation.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(final Operation<OperationProgress> operation) {
			final OperationState state = operation.getState();
			if(state == OperationState.COMPLETED) {
			    DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Article (%s) is updated.", _article.getId());
			    // Written here off the UI thread and read in updateArticleDisplay() on the UI
			    // thread, hence the volatile field.
			    _needsArticleUpdate = false;
				_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
			} else if(state == OperationState.FAILED) {
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(getSplashScreenView() != null) {
							getSplashScreenView().setThrowable(operation.getThrowable());
						}
					}
				});
			}

			// The removed signal can fire on a background thread, so the field is cleared under
			// the same lock. It is cleared only once the operation is done.
			synchronized (ArticleViewController.this) {
				if(_articleUpdateOperation != null && _articleUpdateOperation.isDone()) {
					_articleUpdateOperation.getRemovedSignal().remove(_articleUpdateRemovedHandler);
					_articleUpdateOperation = null;
				}
			}
		}		
	};
	
	
	/**
	 * Handle the removal of the article download and parse operation.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(final Operation<OperationProgress> operation) {
			// The flag lets onFinishedDownloading() run after the lock is released, not while
			// holding it.
			boolean doFinishedNotification = false;
			OperationState state = operation.getState();
			if(state == OperationState.COMPLETED) {
				DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download completed: %s", DpsLog.getName(_article));
				DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Article (%s) is parsed and installed.", _article.getId());
				_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
				
			} else if(state == OperationState.FAILED) {
				DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download failed: %s", DpsLog.getName(_article));
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(getSplashScreenView() != null) {
							getSplashScreenView().setThrowable(operation.getThrowable());
						}
					}
				});
			}
			
			synchronized (ArticleViewController.this) {
				if(_downloadAndParseOperation != null && _downloadAndParseOperation.isDone()) {
					_downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
					_downloadAndParseOperation = null;
					doFinishedNotification = true;
				}
			}
			
			if (doFinishedNotification) {
				onFinishedDownloading();
			}	
		}		
	};

	/**
	 * The A.C.V.C. notifies this controller that the view is now showing and ready to be shown. 
	 */
	private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(final Boolean isReady) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A missing splash screen counts as ready too, since there is nothing left to
					// fade out.
					if(isReady || getSplashScreenView() == null) {
					    getCollectionElement().setReady(true);
					    hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
					    _context.getMeteringDwellManager().registerDisplayedElement(_collectionElement);
						// We only get notified that we're ready to display once.  Thereafter, we are always showing and
						// ready.  After a valid getReadyState(), we can stop listening on it.
						_contentController.removeReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
					}
				}
			});
		}
	};

	/** Whenever the Article changes access state, report it as needing redisplay. */
	private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			for (PropertyChange<Article> change : changes) {
				if("accessState".equals(change.getPropertyName())) _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
			}
		}
	};

	/** Whenever the sign-in or authentication state changes, report the article as needing redisplay. */
	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
			for (PropertyChange<AuthenticationModel> change : data) {
				if("isSignedIn".equals(change.getPropertyName())) {
					// Only signing in triggers a refresh, and only for non-FREE articles. Signing
					// out leaves the current display alone.
					if(_authenticationModel.isSignedIn() && _article.getAccessState() != AccessState.FREE) {
						_needsArticleUpdate = true;
						_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
					}
				} else if("hasAuthentication".equals(change.getPropertyName())) _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
			}
		}
	};
	
	/** Whenever the set of entitlements changes, check to see if the article has changed pricing, if so update the article. */
	private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
		@Override
		public void onDispatch(List<String> data) {
			List<String> productIds = new ArrayList<String>(_article.getProductIds());
			productIds.addAll(_collectionElement.getCollection().getProductIds());
			// Refreshes only when a changed entitlement names one of the article's or its
			// collection's product ids. For example, changes ["a"], article ["b"] and collection
			// ["a"] overlap, so the article refreshes.
			if(!Collections.disjoint(data, productIds)) {
				_needsArticleUpdate = true;
				_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
			}
		}
	};

	/** Unloads the displayed content when previews are depleted and the article can no longer be previewed. */
	private final Signal.Handler<Boolean> _previewsDepletedHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(final Boolean previewsDepleted) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//  If the previews are depleted and the article that is already loaded is no longer previewable...
					if(previewsDepleted && !_article.canPreview()) {
						// 		Cancel any download that has not already finished or failed. 
						cancelDownloadAndParse();
						// 		Unload any visible AbstractArticleContentViewController.  However; do not unload the controller or the ArticleView.
						if(_contentController != null) {
							// Order matters. The view is detached and the content controller
							// unloaded, then the field is nulled, so a later
							// updateArticleDisplay() can build a fresh one.
							View contentView = _contentController.getView();
							_articleView.removeView(contentView);
							_context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
						    _contentController.unloadController();
	                        _contentController = null;
	                        _memoryManager.onLifecycleWindowsInvalidated();
						}
					}
				}
			});
		}
	};
	/**
	 * Determine what kind of content view must be displayed to represent this model, using the article's access state.
	 * @return True if the state of the article display has changed, or false if it has not.
	 */
	boolean updateArticleDisplay() {
		boolean result = false;		
		// This method updates layout, so it may only be called on the UI thread
		if(!_threadUtils.isMainThread()) throw new CalledFromWrongThreadException("Must update display on main thread");
		
		// Once a content controller exists, this method never changes the display. It returns
		// false until that controller is removed.
		if(_contentController == null) { // Check to make sure we aren't already displaying article content
			// When offline, a stale but non-shell article skips the update and is judged on its
			// current access state.
			if(_article.isShell() || (_needsArticleUpdate && _networkUtils.isOnline())) {
				// First, the article is either a shell, or needs to update.  We must create the article update operation to ask the server.
				if(_articleUpdateOperation == null) {
					showSplashScreen(true);
					_context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
					_articleUpdateOperation = _operationFactory.createArticleUpdateOperationList(_article, _collectionElement.getCollection());
					if(getSplashScreenView() != null) getSplashScreenView().setOperation(_articleUpdateOperation, null);
					_articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);
					try {
						_articleUpdateOperation.start(_backgroundExecutor);
					} catch (Operation.DoubleStartException e) {
						DpsLog.wtf(DpsLogCategory.ARTICLE_UPDATE, e, "We just created this Operation, it should not be possible to double start it.");
					}
				}
			} else {
				// Second, there is a legitimate accessState already here.  Check to see if the article is entitled.
				AccessState accessState = _article.getAccessState();
				// Content is allowed if the collection or the article is entitled, or the state is
				// neither PROTECTED nor METERED without a preview left. For example, METERED with
				// canPreview() true is shown, while PROTECTED without entitlement gets the
				// paywall.
				if(_collectionElement.getCollection().isEntitled() || _article.isEntitled() || (accessState != AccessState.PROTECTED && (accessState != AccessState.METERED || _article.canPreview()))) {
					// We are entitled to the content.
					// Clean up the paywall view, if it is there.
					hidePaywall();
					
					// Third, an upgrade is pending and we're entitled.  Kick off a download.
					if(_article.isUpgradePending()) {
						showSplashScreen(true);
						downloadAndParseArticle();
					}
					// Forth, if the content is available, create and attach the AbstractArticleContentViewController
					else if((_enableTileDownloadUi && _article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS) || (!_enableTileDownloadUi && _article.isInstalled(true)))
							&& _article.isParsed()) {
						_contentController = _controllerFactory.createArticleContentViewController(_context, _collectionElement, _distanceFromFocusArticle, _visibleToUser);
						// Only HTML content drops the splash straight away. For other types it
						// stays until the ready handler fades it out.
						if(_contentController instanceof HtmlArticleContentViewController) {
							showSplashScreen(false);
						}
						_contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
						// Dispatches the current ready state at once, so a controller that was
						// already ready is not missed.
						_articleContentReadyToDisplayHandler.onDispatch(_contentController.isReadyToDisplay());
						if(_maxDimension != null) _contentController.setMaxDimensions(_maxDimension);
						
						// Inserted at index 0, so it sits behind any children already in the
						// article view.
						_articleView.addView(_contentController.getView(), 0);
						result = true;
					} 
					// Fifth, the content isn't installed or parsed yet.  Kick off a download.
					else if(!_article.isParsed() || !_article.isInstalled(true)) {
						// The splash is shown only when files are missing. A parse-only pass keeps
						// the current view.
						if(!_article.isInstalled(true)) showSplashScreen(true);
						downloadAndParseArticle();
					}
				} else {
					// We are not entitled.  Show the PayWall.
					showPaywall(_collectionElement);
					_context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
				}
			}
		}
		
		return result;
	}

	/**
	 * Create and run the article download Operation.
	 */
	private void downloadAndParseArticle() {
	    // No request is made while downloads are prevented. setPreventNewDownloads() re-runs the
	    // display check once that is lifted.
	    if(_preventNewDownloads) return;
	    
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download started: %s", DpsLog.getName(_article));
		synchronized(this) {
			if(_downloadAndParseOperation == null) {
				_downloadAndParseOperation = (OperationBucket) _context.getCollectionDownloadManager().requestArticleDownload(_context.getCollection(), _collectionElement, _article, false);
				_context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
				if(getSplashScreenView() != null) getSplashScreenView().setOperation(_downloadAndParseOperation, _splashScreenDownloadingTextMap);
				_downloadAndParseOperation.getRemovedSignal().add(_downloadAndParseRemovedHandler);
				// Dispatched by hand so an operation that is already done is handled at once, not
				// only when its removed signal fires.
				_downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation);
			}
		}
	}
	
	/**
	 * Release the article download OperationBucket without blocking.
	 */
	private void cancelDownloadAndParse() {
		synchronized(this) {
			if(_downloadAndParseOperation != null) {
				// The handler is detached first, so cancelling never triggers
				// onFinishedDownloading().
				_downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
				if(!_downloadAndParseOperation.isDone()) {
					// Only unfinished requests are cancelled with the download manager.
					_context.getCollectionDownloadManager().cancelDownloadRequest(_collectionElement);
				}
				_downloadAndParseOperation = null;
			}
		}
	}


	@Override
	public void unloadController() {
		super.unloadController();
		CollectionElement collectionElement = getCollectionElement();
		if (collectionElement != null) {
			collectionElement.setReady(false);
		}
		_article.getChangedSignal().remove(_articleChangeHandler);
		_authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
		_entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
		_entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
		_context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
		cancelDownloadAndParse();
		if(_contentController != null) {
			_contentController.unloadController();
		}
		_purgeManager.unregisterPurgeBlocker(_article, this, false, true);
	}
	
	@Override
	void setDistanceFromFocusCollectionElement(int distance, boolean visibleToUser) {
		super.setDistanceFromFocusCollectionElement(distance, visibleToUser);
		_distanceFromFocusArticle = distance;
		_visibleToUser = visibleToUser;
		if(_contentController != null) {
			_contentController.setDistanceFromFocusArticle(distance, visibleToUser);
		} else {
			// With no content yet, a position change may now allow content to load, so the display
			// check is re-posted.
			_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
		}
	}
	
	@Override
	void updateFlattenedArticlePosition(int distanceFromCurrentEntity) {
		// Applies only to HORIZONTAL layouts. Entities before the current one (negative distance)
		// are set to their LAST boundary, those after to FIRST, and distance 0 is left untouched.
		if(distanceFromCurrentEntity != 0) {
			NavigationController navController = _context.getNavigationController();
			if(distanceFromCurrentEntity < 0 && _article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
				navController.setArticlePosition(_collectionElement, NavigationController.ArticleBoundary.LAST);
			}
			else if(distanceFromCurrentEntity > 0 && _article.getLayoutPolicy() == LayoutType.HORIZONTAL)
				navController.setArticlePosition(_collectionElement, NavigationController.ArticleBoundary.FIRST);
		}
	}
	
	@Override
	void setImmediateVisibility(boolean visibileToUser) {
		super.setImmediateVisibility(visibileToUser);
		// Forwarded only on an actual change.
		if(_visibleToUser != visibileToUser) {
			_visibleToUser = visibileToUser;
			if(_contentController != null) _contentController.setImmediateVisibility(visibileToUser);
		}
	}
	
	@Override
	void onLifecycleUpdateStarting() {
		if(_contentController != null) _contentController.onLifecycleUpdateStarting();
	}
	
	@Override
	void updateWindowSize(WindowSize maxSize) {
		// Without content, this entity still takes one vertical slice of the window.
		if(_contentController == null) maxSize.consumeVerticalSlice();
		else  _contentController.updateWindowSize(maxSize);
	}
	
	@Override
	boolean addMemoryEstimate(WindowLocation location) {
		// Reports true when there is no content controller to estimate.
		boolean result = true;
		if(_contentController != null) result = _contentController.addMemoryEstimate(location);
		return result;
	}
	
	@Override
	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
		if(_contentController != null) _contentController.setContentLifecycle(location, state);
	}
	
	@Override
	boolean hasFinishedDownloading() {
		// Counts as finished once a content controller is attached, whatever the download state.
		return _contentController != null;
	}

	@Override
	void setPreventNewDownloads(boolean preventNewDownloads) {
	    boolean previousPreventNewDownloads = _preventNewDownloads;
	    super.setPreventNewDownloads(preventNewDownloads);
	    // Runs directly, not posted, so this must be called on the main thread. It fires only when
	    // the block is lifted.
	    if(previousPreventNewDownloads && !preventNewDownloads) _updateArticleContentRunnable.run();
	}
	
	@Override
	protected String getTitle() {
		return _article.getTitle();
	}

	@Override
	protected String getAuthor() {
		return _article.getAuthor();
	}

    @Override
    protected DynamicSizedImageHref getThumbnailUrl() {
        return _article.getDynamicThumbnailHref();
    }

    @Override
    public void setArticleScaleToDefault() {
        if(_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }
	
	@Override
	public EntityView getView() {
		return _articleView;
	}
	
}
