/*
 * Builds every operation object that other parts of the code run, so each one is wired the same
 * way before a caller receives it. Each create method first constructs the operation from the
 * caller's model objects, plus, for many methods, some of the shared services this singleton
 * received by field injection. It then injects the operation's own fields from the application
 * object graph, calls postConstruct, and sets an owner before returning it. Because of this fixed
 * order, postConstruct can rely on injected fields, and the owner is set on a fully prepared
 * operation. createArticleDownloadAndParseOperationList hands the factory itself to the list it
 * builds, so that list can create further operations through the same path.
 */
package pl.evdedex.metro.operation;

import dagger.ObjectGraph;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

import pl.evdedex.metro.articlemodel.parser.ArticleManifestXmlReader;
import pl.evdedex.metro.articlemodel.parser.ArticleXmlReader;
import pl.evdedex.metro.articlemodel.parser.FolioXmlReader;
import pl.evdedex.metro.articlemodel.parser.ManifestJsonReader;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.collectionview.controller.ArticleViewUtils;
import pl.evdedex.metro.collectionview.controller.LoadAt;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.downloadmanager.DpsDownloadManager;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.Entity;
import pl.evdedex.metro.model.Layout;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.model.Tile;
import pl.evdedex.metro.model.joins.ArticleSharedResource;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.operation.article.ArticleDownloadAndParseOperation;
import pl.evdedex.metro.operation.article.ArticleDownloadAndParseOperationBucket;
import pl.evdedex.metro.operation.article.ArticleDownloadAndParseOperationList;
import pl.evdedex.metro.operation.article.ArticlePreDownloadOperation;
import pl.evdedex.metro.operation.article.ArticleSharedResourcesDownloadOperationList;
import pl.evdedex.metro.operation.article.ArticleUpdateAndDownloadOperationList;
import pl.evdedex.metro.operation.article.ArticleUpdateOperationList;
import pl.evdedex.metro.operation.article.ManifestJsonDownloadOperation;
import pl.evdedex.metro.operation.article.ManifestJsonParseOperation;
import pl.evdedex.metro.operation.article.ManifestXmlDownloadOperation;
import pl.evdedex.metro.operation.article.ManifestXmlParseOperation;
import pl.evdedex.metro.operation.article.RefreshProductIdsOperation;
import pl.evdedex.metro.operation.article.SetArticleSharedResourcesOperation;
import pl.evdedex.metro.operation.article.SharedResourceDownloadOperation;
import pl.evdedex.metro.operation.article.SharedResourceDownloadOperationList;
import pl.evdedex.metro.operation.article.SharedResourceJsonDownloadOperation;
import pl.evdedex.metro.operation.article.SharedResourceJsonParseOperation;
import pl.evdedex.metro.operation.article.SharedResourcesDownloadOperationBucket;
import pl.evdedex.metro.operation.article.TileDownloadOperation;
import pl.evdedex.metro.operation.article.TileSetDownloadedOperation;
import pl.evdedex.metro.operation.collection.CollectionElementsDownloadOperationBucket;
import pl.evdedex.metro.operation.collection.CollectionLoadElementsOperation;
import pl.evdedex.metro.operation.collection.CollectionLoadMoreElementsOperation;
import pl.evdedex.metro.operation.pinning.ClearPinFlagsOperation;
import pl.evdedex.metro.operation.pinning.PinCollectionArticlesOperation;
import pl.evdedex.metro.operation.pinning.PinCollectionBrowsePageOperation;
import pl.evdedex.metro.operation.pinning.PinCollectionOperationList;
import pl.evdedex.metro.operation.pinning.PinCollectionPagedChunksOperation;
import pl.evdedex.metro.operation.pinning.SetPinInProgressOperation;
import pl.evdedex.metro.operation.pinning.SetPinnedOperation;
import pl.evdedex.metro.operation.pinning.SetPinnedWithErrorOperation;
import pl.evdedex.metro.operation.pinning.UnpinCollectionOperation;
import pl.evdedex.metro.operation.pinning.UpdatePinnedCollectionOperationList;
import pl.evdedex.metro.operation.purge.AbstractPurgeOperation;
import pl.evdedex.metro.operation.purge.ArticlePurgeOperation;
import pl.evdedex.metro.operation.purge.CollectionPurgeOperation;
import pl.evdedex.metro.operation.purge.SharedResourcePurgeOperation;
import pl.evdedex.metro.operation.purge.UpdateAccessedTimeOperation;
import pl.evdedex.metro.operation.refresh.CollectionRefreshOperation;
import pl.evdedex.metro.operation.refresh.EntityRefreshOperation;
import pl.evdedex.metro.operation.refresh.LayoutRefreshOperation;
import pl.evdedex.metro.operation.update.CollectionUpdateCheckOperation;
import pl.evdedex.metro.operation.update.EntityUpdateCheckOperation;
import pl.evdedex.metro.operation.update.PublicationUpdateCheckOperation;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;
import pl.evdedex.metro.utils.DatabaseUtils;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.DpsActivity;
import pl.evdedex.metro.utils.FileUtils;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.StreamFactory;

/**
 * Operation factory.
 * Use this factory to create any operations used anywhere in the system.
 */
@Singleton
public class OperationFactory {
	/**
	 * The graph used to inject each operation this class creates; it serves no other purpose here.
	 */
	@Inject ObjectGraph _applicationGraph;
	/**
	 * Shared services handed to operation constructors. They are set by the generated adapter
	 * after construction, so none of them can be used from the constructor. The device helper,
	 * preferences service and signal factory each reach only one operation.
	 */
	@Inject DpsDownloadManager _downloadManager;
	@Inject ThreadUtils _threadUtils;
	@Inject FileUtils _fileUtils;
	@Inject DeviceUtils _deviceUtils;
	@Inject StreamFactory _streamFactory;
	@Inject ArticleXmlReader _articleXmlReader;
	@Inject FolioXmlReader _folioXmlReader;
	@Inject ArticleManifestXmlReader _manifestXmlReader;
	@Inject ManifestJsonReader _manifestJsonReader;
	@Inject BackgroundExecutor _executor;
	@Inject SettingsService _settingsService;
	@Inject PreferencesService _preferencesService;
	@Inject DatabaseUtils _databaseUtils;
	@Inject ArticleViewUtils _articleViewUtils;
	@Inject SignalFactory _signalFactory;

	/**
	 * The constructor does nothing because every field is null until the graph injects it.
	 */
	@Inject
	public OperationFactory() {}

	/** Creates a new signIn */
	@NotNull
	public SignInOperation createSignIn(@NotNull AuthenticationModel authenticationModel, @NotNull String username, @NotNull String password, @NotNull String token) {
		// Credentials and token go to the constructor. The authentication model becomes the owner
		// through the one-argument setOwner call.
		SignInOperation op = new SignInOperation(username, password, token);
		// Dagger 1 requires each operation class to be registered as injectable by a module in
		// this graph; if it is not, this call throws before postConstruct runs.
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(authenticationModel);
		return op;
	}

	/** Creates a new signOut */
	@NotNull
	public SignOutOperation createSignOut(@NotNull AuthenticationModel authenticationModel) {
		// Sign-out takes no constructor arguments, so everything it uses arrives through graph
		// injection.
		SignOutOperation op = new SignOutOperation();
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(authenticationModel);
		return op;
	}

	/** Creates a new manifest.xml parsing */
	@NotNull
	public ManifestXmlParseOperation createManifestXmlParse(@NotNull Article article) {
		// Receives the file, database and stream helpers and the manifest XML reader. It is the
		// only operation here that is given the database helper.
		ManifestXmlParseOperation op = new ManifestXmlParseOperation(
			article,
			_fileUtils,
			_databaseUtils,
			_streamFactory,
			_manifestXmlReader
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		// The article is the owner, with the flag true, as in most single-operation methods. The
		// list and bucket methods mostly use the one-argument form.
		op.setOwner(article, true);
		return op;
	}

	/** Creates a new manifest.xml downloading */
	@NotNull
	public ManifestXmlDownloadOperation createManifestXmlDownload(@NotNull Article article, @NotNull Collection collection) throws IOException {
		// The collection is passed alongside the article. The download manager, thread helper and
		// settings are the same set given to the pre-download and manifest.json download
		// operations.
		ManifestXmlDownloadOperation op = new ManifestXmlDownloadOperation(
			article,
			collection,
			_downloadManager,
			_threadUtils,
			_settingsService
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article, true);
		return op;
	}

	/** Creates a new pre-download of an article */
	@NotNull
	public ArticlePreDownloadOperation createArticlePreDownload(@NotNull Article article, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {
		// Any IOException raised while building or preparing the operation reaches the caller, and
		// nothing is returned. The progress listener has no @NotNull annotation, unlike the other
		// parameters, and is passed through as given.
		ArticlePreDownloadOperation op = new ArticlePreDownloadOperation(
			article,
			progressListener,
			_downloadManager,
			_threadUtils,
			_settingsService
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article, true);
		return op;
	}

	/** Creates a new download of an article */
	@NotNull
	public ArticleDownloadAndParseOperation createArticleDownloadAndParse(@NotNull Article article, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {
		// Takes ten constructor arguments, the most of any method here: the article and listener
		// plus eight shared services, including the stream factory and both the article and folio
		// XML readers.
		ArticleDownloadAndParseOperation op = new ArticleDownloadAndParseOperation(
			article,
			progressListener,
			_downloadManager,
			_threadUtils,
			_settingsService,
			_fileUtils,
			_streamFactory,
			_articleXmlReader,
			_folioXmlReader,
			_articleViewUtils
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article, true);
		return op;
	}

	/**
	 * Takes only the article and tile and receives no shared services, so anything else it needs
	 * comes from graph injection. The tile, not the article, is the owner.
	 */
	@NotNull
	public TileSetDownloadedOperation createTileSetDownloadedOperation(@NotNull Article article, @NotNull Tile tile) {
		TileSetDownloadedOperation op = new TileSetDownloadedOperation(
			article,
			tile
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(tile, true);
		return op;
	}

	/** Creates a new download of a tile */
	@NotNull
	public TileDownloadOperation createTileDownload(@NotNull Article article, @NotNull Tile tile, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {
		// This is one of the operations that also receive the background executor, which the
		// article downloads above do not. As in the method above, the tile is the owner.
		TileDownloadOperation op = new TileDownloadOperation(
			article,
			tile,
			progressListener,
			_downloadManager,
			_threadUtils,
			_executor,
			_settingsService
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(tile, true);
		return op;
	}

	/** Creates a new entity refresh operation */
	@NotNull
	public EntityRefreshOperation createEntityRefreshOperation(@NotNull Entity<?> entity) {
		// Takes only the entity, which also becomes the owner. The collection and layout refresh
		// methods below have the same shape but accept a narrower type.
		EntityRefreshOperation op = new EntityRefreshOperation(entity);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(entity, true);
		return op;
	}

	/** Creates a new collection refresh operation */
	@NotNull
	public CollectionRefreshOperation createCollectionRefreshOperation(@NotNull Collection collection) {
		CollectionRefreshOperation op = new CollectionRefreshOperation(collection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}

	/** Creates a new layout refresh operation */
	@NotNull
	public LayoutRefreshOperation createLayoutRefreshOperation(@NotNull Layout layout) {
		LayoutRefreshOperation op = new LayoutRefreshOperation(layout);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(layout, true);
		return op;
	}

	/** Creates a new entity update check operation */
	@NotNull
	public EntityUpdateCheckOperation createEntityUpdateCheckOperation(@NotNull UnversionedReference<?> entity) {
		// The reference's type parameter is left open, so a reference to any entity type is
		// accepted. The publication and collection methods below take a typed reference instead.
		EntityUpdateCheckOperation op = new EntityUpdateCheckOperation<>(entity);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(entity, true);
		return op;
	}

	/** Creates a new publication update check operation */
	@NotNull
	public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(@NotNull UnversionedReference<Publication> publication) {
		PublicationUpdateCheckOperation op = new PublicationUpdateCheckOperation(publication);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(publication, true);
		return op;
	}

	/** Creates a new collection update check operation */
	@NotNull
	public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(@NotNull UnversionedReference<Collection> collection, boolean isTopLevelCollection) {
		// isTopLevelCollection is passed straight to the operation and does not change how it is
		// wired or owned here.
		CollectionUpdateCheckOperation op = new CollectionUpdateCheckOperation(collection, isTopLevelCollection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}

	/** Loads more elements of the paged chunk */
	@NotNull
	public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(@NotNull ISignalingPagedChunk elements, @NotNull ISignalingPagedChunk.LoadMoreOption option) {
		// The owner is the paged chunk itself rather than a collection, and the load option is
		// passed through unchanged.
		CollectionLoadMoreElementsOperation op = new CollectionLoadMoreElementsOperation(elements, option);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(elements, true);
		return op;
	}

	/** Loads the elements of the collection at the given position */
	@NotNull
	public CollectionLoadElementsOperation createCollectionLoadElementsOperation(@NotNull Collection collection, @NotNull LoadAt loadAt) {
		// The LoadAt position is passed through unchanged, and the collection whose elements are
		// loaded becomes the owner.
		CollectionLoadElementsOperation op = new CollectionLoadElementsOperation(collection, loadAt);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}

	/** Returns OperationList responsible for handling article update and download */
	@NotNull
	public OperationList createArticleUpdateAndDownloadOperationList(@NotNull Collection collection, @NotNull CollectionElement collectionElement, @NotNull Article article) {
		// Returned as the OperationList base type, so callers see only the list interface. Of the
		// three inputs, only the article becomes the owner.
		ArticleUpdateAndDownloadOperationList op = new ArticleUpdateAndDownloadOperationList(
			collection,
			collectionElement,
			article
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article);
		return op;
	}

	/** Returns OperationList responsible for article update */
	@NotNull
	public OperationList createArticleUpdateOperationList(@NotNull Article article, @NotNull Collection collection) {
		// Takes the article before the collection and owns the article. No shared services are
		// passed, so the list relies on graph injection for them.
		ArticleUpdateOperationList op = new ArticleUpdateOperationList(
			article,
			collection
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article);
		return op;
	}

	/** Returns OperationBucket responsible for article
	 * download and parse
	 */
	@NotNull
	public OperationBucket createArticleDownloadAndParseOperationBucket(@NotNull Article article,
																		@NotNull CollectionElement collectionElement) {
		// This method takes the article first, but the bucket's constructor takes the collection
		// element first, so the two arguments are swapped when passed on. The result is returned
		// as the OperationBucket base type.
		ArticleDownloadAndParseOperationBucket op = new ArticleDownloadAndParseOperationBucket(
			collectionElement,
			article
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article);
		return op;
	}

	/** Returns OperationList responsible for
	 * Article download and parse
	 */
	@NotNull
	public OperationList createArticleDownloadAndParseOperationList(@NotNull Article article,
																	@NotNull CollectionElement collectionElement,
																	@NotNull FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
		// Passing this lets the list create its child operations through this factory, so they go
		// through the same injection, postConstruct and owner steps. This is the only method that
		// passes the preferences service.
		ArticleDownloadAndParseOperationList op = new ArticleDownloadAndParseOperationList(
			article,
			collectionElement,
			progressListener,
			_preferencesService,
			this
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article);
		return op;
	}

	/** Creates appropriate purge operation for the given Purgeable */
	@NotNull
	public AbstractPurgeOperation createPurgeOperation(@NotNull Purgeable purgeable) {
		// The operation is chosen by runtime type, tested in the order Article, SharedResource,
		// Collection, so an object matching more than one type takes the first match. For example,
		// an Article yields an ArticlePurgeOperation owned by that article.
		AbstractPurgeOperation op;
		if (purgeable instanceof Article) {
			op = new ArticlePurgeOperation((Article) purgeable);
		} else if (purgeable instanceof SharedResource) {
			op = new SharedResourcePurgeOperation((SharedResource) purgeable);
		} else if (purgeable instanceof Collection) {
			op = new CollectionPurgeOperation((Collection) purgeable);
		} else {
			// Any other Purgeable fails here, before injection, with its simple class name in the
			// message. A null argument passes no instanceof test and fails with a
			// NullPointerException when the message is built.
			throw new IllegalArgumentException("Unhandled purgeable type " + purgeable.getClass().getSimpleName());
		}
		// Injection, postConstruct and the owner call run on the common base type, so every branch
		// above shares them.
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(purgeable, true);
		return op;
	}

	/**
	 * Accepts any Purgeable, not only the three types the purge method handles. The time is a raw
	 * long passed through unchanged.
	 */
	@NotNull
	public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(@NotNull Purgeable purgeable, long lastAccessedTime) {
		UpdateAccessedTimeOperation op = new UpdateAccessedTimeOperation(
			purgeable,
			lastAccessedTime
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(purgeable, true);
		return op;
	}

	/**
	 * Owned by the element with the flag true; the offers method below uses the one-argument owner
	 * call instead.
	 */
	@NotNull
	public RefreshEntitlementsOperation createRefreshEntitlementsOperation(@NotNull ContentElement<?> element) {
		RefreshEntitlementsOperation op = new RefreshEntitlementsOperation(
			element
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(element, true);
		return op;
	}

	@NotNull
	public RefreshOffersOperation createRefreshOffersOperation(@NotNull ContentElement<?> element) {
		RefreshOffersOperation op = new RefreshOffersOperation(
			element
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(element);
		return op;
	}

	/**
	 * The product id and activity go to the operation, and the content element becomes the owner.
	 */
	@NotNull
	public PurchaseOperation createPurchaseOperation(@NotNull ContentElement<?> element, @NotNull String productId, @NotNull DpsActivity activity) {
		PurchaseOperation op = new PurchaseOperation(
			element,
			productId,
			activity
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(element, true);
		return op;
	}

	/**
	 * Takes only the article, which also becomes the owner.
	 */
	@NotNull
	public RefreshProductIdsOperation createRefreshProductIdsOperation(@NotNull Article article) {
		RefreshProductIdsOperation op = new RefreshProductIdsOperation(article);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article, true);
		return op;
	}

	/**
	 * Returned as the OperationList base type and owned through the one-argument call. The
	 * collection element and progress listener are passed through unchanged.
	 */
	@NotNull
	public OperationList createArticleSharedResourcesDownloadOperationList(@NotNull Article article,
																		   @NotNull CollectionElement collectionElement,
																		   @NotNull FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
		ArticleSharedResourcesDownloadOperationList op = new ArticleSharedResourcesDownloadOperationList(
			article,
			collectionElement,
			progressListener
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article);
		return op;
	}

	/** Creates a new manifest.json downloading */
	@NotNull
	public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(@NotNull Article article, @NotNull Collection collection) throws IOException {
		// Gets the same shared services as the manifest.xml download, but the owner is set with
		// the one-argument call rather than with true.
		ManifestJsonDownloadOperation op = new ManifestJsonDownloadOperation(
			article,
			collection,
			_downloadManager,
			_threadUtils,
			_settingsService
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article);
		return op;
	}

	/** Creates a new manifest.json parsing */
	@NotNull
	public ManifestJsonParseOperation createManifestJsonParseOperation(@NotNull Article article) {
		// Uses the same file, stream and JSON reader trio as the shared-resource JSON parse below,
		// with the article in place of the shared resource.
		ManifestJsonParseOperation op = new ManifestJsonParseOperation(
			article,
			_fileUtils,
			_streamFactory,
			_manifestJsonReader
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article);
		return op;
	}

	/** Returns Operation responsible for downloading article shared resources */
	@NotNull
	public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(@NotNull Collection collection,
																						  @NotNull Article article,
																						  @NotNull FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
		// The collection is passed before the article to match the bucket's constructor. The
		// bucket is owned by the article, not the collection.
		SharedResourcesDownloadOperationBucket op = new SharedResourcesDownloadOperationBucket(
			collection,
			article,
			progressListener
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article);
		return op;
	}

	/** Returns Operation responsible for downloading a single article shared resource */
	@NotNull
	public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(@NotNull Collection collection,
																						 @NotNull ArticleSharedResource articleSharedResource,
																						 @NotNull FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
		// The owner is the article-to-resource join object, not the resource or the collection.
		SharedResourceDownloadOperationList op = new SharedResourceDownloadOperationList(
			collection,
			articleSharedResource,
			progressListener
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(articleSharedResource);
		return op;
	}

	/** Returns Operation responsible for downloading shared resource json */
	@NotNull
	public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(@NotNull Collection collection,
																						 @NotNull Article article,
																						 @NotNull SharedResource sharedResource) throws IOException {
		// Gets the same four shared services, in the same order, as the tile download. The shared
		// resource, not the article or collection, is the owner.
		SharedResourceJsonDownloadOperation op = new SharedResourceJsonDownloadOperation(
			collection,
			article,
			sharedResource,
			_downloadManager,
			_threadUtils,
			_executor,
			_settingsService
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(sharedResource, true);
		return op;
	}

	/** Returns Operation responsible for parsing shared resource json */
	@NotNull
	public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(@NotNull SharedResource sharedResource) {
		// The shared resource is both the input being parsed and the owner.
		SharedResourceJsonParseOperation op = new SharedResourceJsonParseOperation(
			sharedResource,
			_fileUtils,
			_streamFactory,
			_manifestJsonReader
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(sharedResource, true);
		return op;
	}

	/**
	 * Returns a download operation for given SharedResource.
	 * @param progressListener Progress listener
	 * @param sharedResource Shared resource to download
	 * @return Download operation
	 * @throws IOException
	 */
	@NotNull
	public SharedResourceDownloadOperation createSharedResourceDownloadOperation(@NotNull SharedResource sharedResource, @NotNull FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {
		// Here the executor comes before the thread helper, unlike in the tile and shared-resource
		// JSON downloads; the order follows this constructor's parameters.
		SharedResourceDownloadOperation op = new SharedResourceDownloadOperation(
			sharedResource,
			progressListener,
			_downloadManager,
			_executor,
			_threadUtils,
			_settingsService
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(sharedResource, true);
		return op;
	}

	/**
	 * Takes only the article, which becomes the owner; every other input arrives through graph
	 * injection.
	 */
	@NotNull
	public SetArticleSharedResourcesOperation createSetArticleSharedResourcesOperation(@NotNull Article article) {
		SetArticleSharedResourcesOperation op = new SetArticleSharedResourcesOperation(
			article
		);

		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article, true);
		return op;
	}

	/**
	 * The only operation given the device helper. It also receives the download, executor, thread
	 * and settings services, and the collection becomes its owner.
	 */
	@NotNull
	public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(@NotNull Collection collection, @NotNull FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {
		PinCollectionBrowsePageOperation op = new PinCollectionBrowsePageOperation(
			collection,
			progressListener,
			_downloadManager,
			_executor,
			_threadUtils,
			_settingsService,
			_deviceUtils
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}

	/**
	 * Owned by the collection through the one-argument call; the collection element is passed
	 * through unchanged.
	 */
	@NotNull
	public PinCollectionOperationList createPinCollectionOperationList(@NotNull CollectionElement collectionElement, @NotNull Collection collection) {
		PinCollectionOperationList op = new PinCollectionOperationList(
			collectionElement,
			collection
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection);
		return op;
	}

	/**
	 * This method and the three below each take just the collection and own it with the flag true;
	 * they differ only in the operation class they build.
	 */
	@NotNull
	public SetPinInProgressOperation createSetCollectionPinInProgressOperation(@NotNull Collection collection) {
		SetPinInProgressOperation op = new SetPinInProgressOperation(
			collection
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}

	@NotNull
	public SetPinnedOperation createSetCollectionPinnedOperation(@NotNull Collection collection) {
		SetPinnedOperation op = new SetPinnedOperation(
			collection
		);

		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}

	@NotNull
	public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(@NotNull Collection collection) {
		SetPinnedWithErrorOperation op = new SetPinnedWithErrorOperation(
			collection
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}

	@NotNull
	public ClearPinFlagsOperation createClearPinFlagsOperation(@NotNull Collection collection) {
		ClearPinFlagsOperation op = new ClearPinFlagsOperation(
			collection
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}

	/**
	 * The only operation handed the signal factory, which it receives along with the collection
	 * element and the collection.
	 */
	@NotNull
	public PinCollectionArticlesOperation createPinCollectionArticlesOperation(@NotNull CollectionElement collectionElement, @NotNull Collection collection) {
		PinCollectionArticlesOperation op = new PinCollectionArticlesOperation(
			collectionElement,
			collection,
			_signalFactory
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}

	/**
	 * Takes only the collection, which becomes the owner.
	 */
	@NotNull
	public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(@NotNull Collection collection) {
		PinCollectionPagedChunksOperation op = new PinCollectionPagedChunksOperation(
			collection
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}

	@NotNull
	public UnpinCollectionOperation createUnpinCollectionOperation(@NotNull Collection collection) {
		UnpinCollectionOperation op = new UnpinCollectionOperation(
			collection
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}

	/**
	 * Both the new and the old collection go to the list, but only the new one becomes the owner.
	 */
	@NotNull
	public UpdatePinnedCollectionOperationList createUpdatePinnedCollectionOperation(@NotNull CollectionElement collectionElement, @NotNull Collection newCollection, @NotNull Collection oldCollection) {
		UpdatePinnedCollectionOperationList op = new UpdatePinnedCollectionOperationList(
			collectionElement,
			newCollection,
			oldCollection
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(newCollection);
		return op;
	}


	/**
	 * Returned as the OperationBucket base type and owned by the collection through the
	 * one-argument call.
	 */
	@NotNull
	public OperationBucket createCollectionElementsDownloadOperationBucket(@NotNull CollectionElement collectionElement, @NotNull Collection collection) {
		CollectionElementsDownloadOperationBucket op = new CollectionElementsDownloadOperationBucket(
			collectionElement,
			collection
		);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection);
		return op;
	}
}
