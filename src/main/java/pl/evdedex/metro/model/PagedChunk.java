package pl.evdedex.metro.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.LayoutCardTemplate;
import pl.evdedex.metro.model.vo.ArticleDescriptor;
import pl.evdedex.metro.model.vo.BannerDescriptor;
import pl.evdedex.metro.model.vo.CollectionDescriptor;
import pl.evdedex.metro.model.vo.ContentDescriptor;
import pl.evdedex.metro.model.vo.ElementsDescriptor;
import pl.evdedex.metro.model.vo.LinkDescriptor;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationOwnerDelegate;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.persistence.Persistent;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;
import pl.evdedex.metro.utils.DatabaseUtils;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.ExceptionUtils;
import pl.evdedex.metro.utils.HttpUtils;
import pl.evdedex.metro.utils.ModificationKey;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * <p>
 * A paged chunk captures a recently-fetched set of leaves from a collection. When
 * a new chunk is initialized, it overwrites or overlaps recently fetched chunks.
 * When this occurs, it will detect when chunks have linked together and will merge
 * them
 * </p>
 */
@DatabaseTable
public class PagedChunk implements Iterable<CollectionElement>, Persistent,
	ISignalingPagedChunk {
    /**
     * Static services are shared by every chunk and filled by PagedChunk$$StaticInjection, not per
     * instance.
     */
    @Inject
    static HttpUtils _httpUtils;

    @Inject
    static SettingsService _settingsService;

    @Inject
    static EntityDeliveryServiceParser _entityParser;

    /**
     * Must be injected before any PagedChunk is constructed, because the _pageAddedSignal field
     * initializer calls it.
     */
    @Inject
    static SignalFactory _signalFactory;

    /**
     * Created on first call to getDao() and then reused by all chunks.
     */
    static Dao<PagedChunk, String> _dao = null;

    @Inject
    static PersistenceManager _persistenceManager;

    public static Dao<PagedChunk, String> getDao() throws SQLException {
	if (_dao == null) {
	    _dao = _persistenceManager.createDao(PagedChunk.class);
	}

	return _dao;
    }

    /**
     * Serializes this class's DAO writes (createOrUpdate and delete) across all chunks.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject
    EntityFactory _entityFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    DatabaseUtils _databaseUtils;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    ExceptionUtils _exceptionUtils;

    @DatabaseField(columnName = "id", generatedId = true)
    protected int _id;

    @DatabaseField(columnName = "nextPage")
    private String _nextPage;

    @DatabaseField(columnName = "prevPage")
    private String _prevPage;

    @DatabaseField(columnName = "totalSize")
    private int _totalSize;

    @DatabaseField(columnName = "pageSize")
    private int _pageSize;

    /**
     * Guards _id, the page links, persist/unpersist and operation registration; element lists use
     * _elementsLock instead.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    protected final Lock _readLock = _lock.readLock();

    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Guards _elements, _viewableElements and their load flags. getElements() takes
     * CollectionElement.DATABASE_LOCK inside it, so that lock order must stay the same.
     */
    protected final Object _elementsLock = new Object();

    private boolean _hasPostConstructed = false;

    /**
     * True when the row holds no unsaved changes. persist() writes only while this is false and
     * _unpersisted is false.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * Once true, persist() never writes this chunk again.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private final AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(
	    false);

    /**
     * True when the chunk is complete (is as full as it can be)
     */
    private boolean _isComplete = false;

    /**
     * Element list
     */
    private final LinkedList<CollectionElement> _elements = new LinkedList<CollectionElement>();

    /**
     * True the first time we've loaded the elements
     */
    private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);

    /**
     * An signal that fires when pages are added to this chunk
     */
    private final SignalFactory.SignalImpl<List<CollectionElement>> _pageAddedSignal = _signalFactory
	    .createSignal();

    /**
     * Element list - contains just the viewable elements, renumbered
     */
    private final LinkedList<CollectionElement> _viewableElements = new LinkedList<CollectionElement>();

    /**
     * True the first time we've loaded the viewable elements
     */
    private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);

    /**
     * A delegate that can be used to fullfil the operation-ownership contract
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(
	    null);

    /**
     * The chunks that own this page.
     */
    private CollectionChunks _chunks;

    /**
     * The collection that the chunks belong to
     */
    @DatabaseField(columnName = "collectionId", foreign = true)
    private Collection _collection;

    /**
     * No argument constructor, normally invoked by ormlite
     */
    public PagedChunk() {
	// Rows loaded by the ORM are already stored, so they start clean, and their elements are
	// loaded lazily by getElements().
	_persisted.set(true);
    }

    /**
     * Constructor, called by the factory
     * 
     * @param chunks
     * @param persisted
     */
    public PagedChunk(CollectionChunks chunks, boolean persisted) {
	// A new chunk has no stored elements, so it is marked loaded. Otherwise getElements() would
	// query the database with an id that was never assigned.
	_haveLoadedCurrentStateChangingOperation.set(true);

	_chunks = chunks;
	_collection = chunks.getCollection();
	// With persisted == false, persist() never writes this chunk.
	_unpersisted.set(!persisted ? true : false);
	_hasLoadedElements.set(true);
    }

    /**
     * Initializes from a "fake" deliveryService PagedCollection, using data from
     * the
     * EntityDeliveryServiceParser
     * 
     * @param elementsDesc
     */
    public void init(ElementsDescriptor elementsDesc) {
	// consumeDescriptor() persists before the sizes below are set. Marking the chunk dirty
	// afterwards makes the next persist() store them.
	consumeDescriptor(elementsDesc, ISignalingPagedChunk.LoadMoreOption.INIT);

	// Fall back to an unbounded size when totalNumberOfItems is missing
	if (elementsDesc.totalNumberOfItems != null) {
	    _totalSize = elementsDesc.totalNumberOfItems;
	} else {
	    _totalSize = Integer.MAX_VALUE;
	}

	// Counts every descriptor in the response, including ones consumeDescriptor() skipped.
	_pageSize = elementsDesc.elements.size();

	// Needs persisting
	_persisted.set(false);
    }

    /**
     * Initializes from a list of already built elements
     * 
     * @param elements
     */
    public void init(List<CollectionElement> elements) {
	// Replaces the elements without touching the database. Both sizes equal the element count, so
	// 12 elements give totalSize 12 and pageSize 12.
	synchronized (_elementsLock) {
	    _hasLoadedElements.set(true);
	    _elements.clear();
	    _elements.addAll(elements);
	}

	// We don't have totalNumberOfItems
	_totalSize = _elements.size();
	_pageSize = _totalSize;

	// Needs persisting
	_persisted.set(false);
    }

    /**
     * @return the ID - synchronized
     */
    public int getId() {
	_readLock.lock();

	try {
	    return _id;
	} finally {
	    _readLock.unlock();
	}
    }

    /**
     * @return the previous page - synchronized
     */
    public String getPrevPage() {
	_readLock.lock();

	try {
	    return _prevPage;
	} finally {
	    _readLock.unlock();
	}
    }

    /**
     * @param prevPage
     *            the previous page
     */
    public void setPrevPage(String prevPage) {
	_writeLock.lock();

	try {
	    _prevPage = prevPage;
	    _persisted.set(false);
	} finally {
	    _writeLock.unlock();
	}
    }

    /**
     * @return the next page - synchronized
     */
    public String getNextPage() {
	_readLock.lock();

	try {
	    return _nextPage;
	} finally {
	    _readLock.unlock();
	}
    }

    /**
     * @param nextPage
     *            the next page
     */
    public void setNextPage(String nextPage) {
	_writeLock.lock();

	try {
	    _nextPage = nextPage;
	    _persisted.set(false);
	} finally {
	    _writeLock.unlock();
	}
    }

    @Override
    public void postConstruct() {
	_hasPostConstructed = true;

	// Assign the collection
	if (_chunks == null && _collection != null) {
	    _chunks = _collection.getChunks();
	}
    }

    @Override
    public boolean shouldPostConstruct() {
	return !_hasPostConstructed;
    }

    public void persist() throws SQLException {
	_readLock.lock();

	try {
	    // getAndSet lets only one concurrent caller write. The read lock keeps the setters, which
	    // take the write lock, from changing the links during the write.
	    if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
		synchronized (DATABASE_LOCK) {
		    try {
			getDao().createOrUpdate(this);
		    } catch (SQLException e) {
			_persisted.set(false);
			throw e;
		    }
		}
	    }
	} finally {
	    _readLock.unlock();
	}
    }

    public void unpersist() throws SQLException {
	_writeLock.lock();

	try {
	    // The row is deleted at most once. Setting _persisted afterwards turns later persist()
	    // calls into no-ops.
	    if (!_unpersisted.getAndSet(true)) {
		synchronized (DATABASE_LOCK) {
		    getDao().delete(this);
		}

		_persisted.set(true);
	    }
	} finally {
	    _writeLock.unlock();
	}
    }

    @Override
    public LinkedList<CollectionElement> getElements() {
	synchronized (_elementsLock) {
	    // Loads once, ordered by index, for this collection and chunk id. On SQLException the list
	    // stays empty and the flag is cleared, so a later call tries again. The live list is
	    // returned, so callers that change it must hold _elementsLock.
	    if (!_hasLoadedElements.getAndSet(true)) {
		synchronized (CollectionElement.DATABASE_LOCK) {
		    try {
			List<CollectionElement> elements = CollectionElement
				.getDao()
				.queryBuilder()
				.orderBy("index", true)
				.where()
				.eq("collectionId", _collection)
				.and()
				.eq("chunkId", _id)
				.query();

			_elements.clear();
			_elements.addAll(elements);
		    } catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e,
				"Unable to load CollectionElements for Collection: "
					+ _collection);
			_hasLoadedElements.set(false);
		    }
		}
	    }
	}

	return _elements;
    }

    /**
     * Copies under the lock so the caller can iterate without holding it.
     */
    public List<CollectionElement> getElementsClone() {
	synchronized (_elementsLock) {
	    LinkedList<CollectionElement> elements = getElements();
	    return new ArrayList<CollectionElement>(elements);
	}
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
	synchronized (_elementsLock) {
	    // Built on first use. consumeDescriptor() rebuilds it after each added page.
	    if (!_hasLoadedViewableElements.getAndSet(true)) {
		reindexViewableElements();
	    }
	}

	return _viewableElements;
    }

    /**
     * Numbers viewable elements 0,1,2… in element order, skipping hidden ones. For example,
     * viewable, hidden, viewable gives viewable indices 0 and 1. The index is set only when it
     * differs.
     */
    void reindexViewableElements() {
	synchronized (_elementsLock) {
	    _viewableElements.clear();

	    int startViewableIndex = 0;
	    for (CollectionElement ce : getElements()) {
		if (ce.isViewable()) {
		    // Reindex
		    if (ce.getViewableIndex() != startViewableIndex) {
			ce.setViewableIndex(startViewableIndex);
		    }

		    _viewableElements.add(ce);
		    startViewableIndex++;
		}
	    }
	}
    }

    @Override
    public int currentSize() {
	return getElements().size();
    }

    @Override
    public int currentViewableSize() {
	return getViewableElements().size();
    }

    @Override
    public int totalSize() {
	return _totalSize;
    }

    @Override
    public int pageSize() {
	return _pageSize;
    }

    @Override
    public CollectionElement getViewableElement(int index) {
	return getViewableElements().get(index);
    }

    @Override
    public Signal<List<CollectionElement>> getPageAddedSignal() {
	return _pageAddedSignal;
    }

    @Override
    public Iterator<CollectionElement> iterator() {
	return getElements().iterator();
    }

    @Override
    public boolean isComplete() {
	// Once both links are null the chunk stays complete, even if a link is set later.
	if (!_isComplete) {
	    _isComplete = getPrevPage() == null && getNextPage() == null;
	}

	return _isComplete;
    }

    @Override
    public void loadMore(ModificationKey key, LoadMoreOption option)
	    throws DistributionException {
	if (!validateKey(key)) {
	    throw new IllegalArgumentException(
		    "You must have the modificationKey in order to modify this item");
	}

	// Check the kind of operation
	String loadMore = null;

	// Every option other than NEXT, INIT included, follows the previous-page link.
	if (option == LoadMoreOption.NEXT) {
	    loadMore = getNextPage();
	} else {
	    loadMore = getPrevPage();
	}

	// Load next if necessary
	if (loadMore != null) {
	    Request request = null;

	    try {
		// Create the request
		request = _httpUtils.createRequestBuilder()
			.url(_settingsService.createDeliveryUrl(loadMore))
			.build();

		Response response = _httpUtils.getHttpClient()
			.newCall(request).execute();
		ElementsDescriptor elementsDesc;

		try {
		    // Any non-2xx status becomes BAD_RESPONSE carrying the status code.
		    if (!response.isSuccessful()) {
			throw new DistributionException(
				ViewerExceptionCode.BAD_RESPONSE,
				"There was a problem requesting a page from a paged collection",
				null, request.url(), response.code());
		    }
		    elementsDesc = _entityParser
			    .parseElements(response.body().byteStream());
		} finally {
		    response.body().close();
		}

		consumeDescriptor(elementsDesc, option);
	    } catch (IOException e) {
		throw _exceptionUtils.convertIOException(e);
	    } catch (EntityDeliveryServiceParserException e) {
		throw new DistributionException(ViewerExceptionCode.PARSE_ERROR,
			"EntityDeliveryServiceParserException when parsing a page from a paged collection",
			e, request.url(), -1);
	    }
	}
    }

    /**
     * Static fetch that does not change any chunk. 404 maps to NOT_FOUND, and other failures map
     * to BAD_RESPONSE with the status code, or -1 on IOException.
     */
    public static ElementsDescriptor loadAt(String elementPath)
	    throws Throwable {
	Request request = null;

	try {
	    // Create the request
	    request = _httpUtils
		    .createRequestBuilder()
		    .url(_settingsService.createDeliveryUrl(elementPath)).build();

	    Response response = _httpUtils.getHttpClient().newCall(request)
		    .execute();

	    try {
		if (response.isSuccessful()) {
		    return _entityParser.parseElements(response.body().byteStream());
		}

		if (response.code() == 404) {
		    throw new DistributionException(
			    ViewerExceptionCode.NOT_FOUND,
			    "Http request failed", new IOException(), request == null ? null
				    : request.url(), response.code());
		}

		throw new DistributionException(
			ViewerExceptionCode.BAD_RESPONSE,
			"Http request failed", new IOException(), request == null ? null
				: request.url(), response.code());
	    } finally {
		response.body().close();
	    }
	} catch (IOException e) {
	    throw new DistributionException(
		    ViewerExceptionCode.BAD_RESPONSE,
		    "IOException when requesting a page from a paged collection",
		    e, request == null ? null : request.url(), -1);
	} catch (EntityDeliveryServiceParserException e) {
	    throw new DistributionException(
		    ViewerExceptionCode.PARSE_ERROR,
		    "EntityDeliveryServiceParserException when parsing a page from a paged collection",
		    e, request.url(), -1);
	}
    }

    /**
     * Consumes an descriptor and updates this
     * 
     * @param elementsDesc
     * @param option
     */
    private void consumeDescriptor(ElementsDescriptor elementsDesc,
	    LoadMoreOption option) {
	// Collect the items added
	LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<CollectionElement>();
	List<ContentElement> contentElementsAdded = new ArrayList<ContentElement>();
	Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<ContentElement, ContentDescriptor>();

	// Add elements to content element list
	for (ContentDescriptor descriptor : elementsDesc.elements) {
	    // Descriptors other than article, collection or banner are skipped.
	    ContentElement<?> elementToAdd = null;

	    if (descriptor instanceof ArticleDescriptor) {
		elementToAdd = _entityFactory.getOrCreateArticle((ArticleDescriptor) descriptor);
	    } else if (descriptor instanceof CollectionDescriptor) {
		elementToAdd = _entityFactory.getOrCreateCollection((CollectionDescriptor) descriptor);
	    } else if (descriptor instanceof BannerDescriptor) {
		elementToAdd = _entityFactory.getOrCreateBanner((BannerDescriptor) descriptor);
	    }

	    // No elements are added if their CardTemplate is not known
	    if (elementToAdd != null
		    && descriptor.links.get("cardTemplate") != null) {
		contentElementsAdded.add(elementToAdd);
		// If getOrCreate returns the same element for two descriptors, it is listed twice but the
		// map keeps only the later descriptor.
		elementsAddedMap.put(elementToAdd, descriptor);
	    }
	}

	// No point in adding anything?
	if (!contentElementsAdded.isEmpty()) {
	    int startIndex = 0;

	    // Advance all existing elements if we're loading prior
	    synchronized (_elementsLock) {
		if (LoadMoreOption.PREV == option) {
		    int offset = contentElementsAdded.size();

		    for (CollectionElement element : getElements()) {
			int index = element.getIndex();
			element.setIndex(index + offset);
		    }

		    // Now save them
		    _databaseUtils.persistCollectionElementsInBatch(getElements());
		} else {
		    // Appending starts at the current size, so 10 existing elements give new indices 10, 11,
		    // 12…
		    startIndex = getElements().size();
		}
	    }

	    // Create a list of cards
	    Map<String, CardTemplate> cardMap = new HashMap<String, CardTemplate>();

	    // Templates are keyed by name, and a name missing from the layout yields a null
	    // cardTemplate.
	    for (LayoutCardTemplate layoutTemplate : _collection.getLayout()
		    .getCardTemplates()) {
		CardTemplate template = layoutTemplate.getCardTemplate();
		cardMap.put(template.getName(), template);
	    }

	    // Create CollectionElement elements
	    for (ContentElement element : contentElementsAdded) {
		ContentDescriptor descriptor = elementsAddedMap.get(element);

		// Get the card template
		LinkDescriptor cardLink = descriptor.links.get("cardTemplate");
		CardTemplate cardTemplate = cardMap
			.get(cardLink.otherData.get("entityName"));

		// Build the local CollectionElement from the ContentElement
		CollectionElement collectionElement = _entityFactory
			.createCollectionElement(_collection, // Collection
				element, // ContentElement
				_id, // PagedChunk, not "Chunk" here
				startIndex, // Index of element
				descriptor.sortValue, // Sort value
				cardTemplate); // Card

		// Add to my elements
		synchronized (_elementsLock) {
		    getElements().add(startIndex, collectionElement);
		}
		startIndex++;

		// Add to the list of completely new elements
		collectionElementsAdded.add(collectionElement);
	    }

	    // Batch persist the new collection elements
	    _databaseUtils.persistContentElementsInBatch(contentElementsAdded);
	    _databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);

	    // Get next and previous if we've loaded next
	    if (LoadMoreOption.NEXT == option || LoadMoreOption.INIT == option) {
		LinkDescriptor next = elementsDesc.links.get("next");
		setNextPage((next != null) ? next.href : null);
	    }

	    if (LoadMoreOption.PREV == option || LoadMoreOption.INIT == option) {
		// Set loaded from here
		LinkDescriptor prev = elementsDesc.links.get("prev");
		setPrevPage((prev != null) ? prev.href : null);
	    }

	    // First update the chunks
	    _chunks.mergeChunkIfOverlapped(this, option);

	    try {
		persist();
	    } catch (SQLException e) {
		// A failed save is only logged, and the in-memory elements and links are kept.
		DpsLog.e(DpsLogCategory.DATABASE, "persist chunk failed");
	    }

	    // And fire a signal
	    if (collectionElementsAdded.size() > 0) {
		// Viewable indices are rebuilt before dispatch so listeners see the new numbering.
		reindexViewableElements();
		_pageAddedSignal.dispatch(collectionElementsAdded);
	    }
	}
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
	return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    /**
     * Registration and completion take the write lock, but reading the current operation does not.
     */
    @Override
    public void registerOperation(Operation<?> operation) {
	_writeLock.lock();

	try {
	    _operationOwnerDelegate.registerOperation(operation);
	} finally {
	    _writeLock.unlock();
	}
    }

    @Override
    public void operationComplete(Operation<?> operation) {
	_writeLock.lock();

	try {
	    _operationOwnerDelegate.operationComplete(operation);
	} finally {
	    _writeLock.unlock();
	}
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean validateKey(ModificationKey key) {
	return _operationOwnerDelegate.validateKey(key);
    }
}
