/*
 * Represents a collection as a persisted row and a ContentElement whose elements are held in
 * CollectionChunks and laid out as cards in a CardMatrix. An instance comes either from a
 * CollectionDescriptor, which stashes its links and elements until postConstruct, or from the
 * database, where the foreign Layout, the chunks and dependencies are filled in lazily on first
 * access. postConstruct registers the instance in the object cache, creates chunks, resolves the
 * layout, builds the matrix and hooks signal handlers so pages added to the leading chunk, chunk
 * merges and layout changes keep the matrix current. Mutations run under the inherited write lock,
 * mark the row unpersisted and usually dispatch PropertyChanges. Refresh and load operations reuse
 * a running operation of the same type or create and start one.
 */
package pl.evdedex.metro.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dagger.ObjectGraph;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.browseview.LayoutAlgorithm;
import pl.evdedex.metro.collectionview.controller.LoadAt;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.LayoutCardTemplate;
import pl.evdedex.metro.model.vo.CollectionDescriptor;
import pl.evdedex.metro.model.vo.ElementsDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.model.vo.LayoutDescriptor;
import pl.evdedex.metro.model.vo.LinkDescriptor;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.collection.CollectionLoadElementsOperation;
import pl.evdedex.metro.operation.collection.CollectionLoadMoreElementsOperation;
import pl.evdedex.metro.operation.pinning.ClearPinFlagsOperation;
import pl.evdedex.metro.operation.pinning.PinCollectionPagedChunksOperation;
import pl.evdedex.metro.operation.pinning.SetPinInProgressOperation;
import pl.evdedex.metro.operation.pinning.SetPinnedOperation;
import pl.evdedex.metro.operation.pinning.SetPinnedWithErrorOperation;
import pl.evdedex.metro.operation.pinning.UnpinCollectionOperation;
import pl.evdedex.metro.operation.refresh.CollectionRefreshOperation;
import pl.evdedex.metro.operation.refresh.EntityRefreshOperation;
import pl.evdedex.metro.persistence.ModelObjectCache;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.FileUtils;
import pl.evdedex.metro.utils.ModificationKey;

@DatabaseTable
public class Collection extends ContentElement<Collection> implements Purgeable {
    //region Nested Types
    public enum ReadingPosition {
        /**
         * Each constant carries the exact string that descriptors use; parse matches it
         * case-sensitively.
         */
        RESET("reset"),
        RETAIN("retain");

        public final String parseValue;

        ReadingPosition(String parseValue) { this.parseValue = parseValue; }

        /**
         * Linear search over the constants. "reset" gives RESET; "Reset", any unknown string or
         * null matches nothing and falls through to the logged default.
         */
        public static ReadingPosition parse(String parseValue) {
            for(ReadingPosition value : values())
                if(value.parseValue.equals(parseValue))
                    return value;

            // default
            DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s", parseValue);
            // The descriptor constructor always parses, so a descriptor without readingPosition
            // ends with RETAIN.
            return RETAIN;
        }
    }
    public enum OpenTo {
        CONTENT_VIEW("contentView"),
        BROWSE_PAGE("browsePage");

        public final String parseValue;

        OpenTo(String parseValue) { this.parseValue = parseValue; }

        /**
         * Same matching as ReadingPosition.parse; a missing or unknown value is logged and becomes
         * BROWSE_PAGE, which is what a descriptor without openTo gets.
         */
        public static OpenTo parse(String parseValue){
            for(OpenTo property : values())
                if(property.parseValue.equals(parseValue))
                    return property;

            DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s", parseValue);
            return BROWSE_PAGE;
        }
    }

    /**
     * The masks are distinct bits, but setPinState replaces the stored value and isPinStateSet
     * compares it for equality, so one state is held at a time.
     */
    public enum PinState {
        NONE(0),
        PIN_IN_PROGRESS(1),
        PINNED(2),
        PINNED_WITH_ERROR(4);

        public final int mask;

        PinState(int mask) {
            this.mask = mask;
        }
    }

    /**
     * Bits combined in _downloadFlags; for example DOWNLOAD_INITIATED plus BROWSE_PAGE is 1 | 2 =
     * 3.
     */
    public enum DownloadPart { NOTHING (0), DOWNLOAD_INITIATED (1), BROWSE_PAGE (2), PURGE_IN_PROGRESS (4);
        public final int mask;

        DownloadPart(int mask) {
            this.mask = mask;
        }
    }
    //endregion

    //region Ormlite Static
    static Dao<Collection, String> _dao = null;
    //endregion

    //region Dependency Injection
    @Inject static PersistenceManager _persistenceManager;
    /**
     * Filled by Collection$$InjectAdapter.injectMembers; postConstruct and the lazy getters use
     * them, so an instance must be injected before those run.
     */
    @Inject ObjectGraph _applicationGraph;
    @Inject EntityFactory _entityFactory;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject FileUtils _fileUtils;
    @Inject DeviceUtils _deviceUtils;
    //endregion

    //region Fields
    //region Database Columns...
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Stored serialized; null until getTempRoot or getRoot derives a path from the local storage
     * id and marks the row dirty.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE) protected File _tempRoot;
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE) protected File _root;
    /**
     * Names the per-collection directories under the cache and external files directories; created
     * lazily by getLocalStorageId if a row has none.
     */
    @DatabaseField(columnName = "localStorageId") protected String _localStorageId;
    @DatabaseField(columnName = "lastAccessedTime") protected long _lastAccessedTime;
    @DatabaseField(columnName = "openTo") private OpenTo _openTo;
    /**
     * Nullable so "not given" is distinct from false; getAllowDownload reads null as false.
     */
    @DatabaseField(columnName = "allowDownload") private Boolean _allowDownload;
    @DatabaseField(columnName = "horizontalNavigation") private Boolean _isHorizontalNavigationEnabled;
    /**
     * A row read from the database holds a Layout with only its id; getLayout swaps in the full
     * row on first access.
     */
    @DatabaseField(columnName = "layoutId", foreign = true) private Layout _layout;
    /**
     * The whole CollectionChunks is serialized into this column, so a loaded one still needs
     * injection, which getChunks does once.
     */
    @DatabaseField(columnName = "chunks", dataType = DataType.SERIALIZABLE) private CollectionChunks _chunks;
    @DatabaseField(columnName = "cardMatrix", dataType = DataType.SERIALIZABLE) private CardMatrix _matrix;
    @DatabaseField(columnName = "readingPosition") private ReadingPosition _readingPosition;
    @DatabaseField(columnName = "findElementHref") private String _findElementHref;
    @DatabaseField(columnName = "backgroundHref", dataType = DataType.SERIALIZABLE) private DynamicSizedImageHref _backgroundHref;
    @DatabaseField(columnName = "openCount") private int _openCount;
    /**
     * Holds the mask of exactly one PinState.
     */
    @DatabaseField(columnName = "pinState") protected int _pinState;
    /**
     * A bit set of DownloadPart masks, maintained by setDownloaded.
     */
    @DatabaseField(columnName = "downloadFlags") protected int _downloadFlags;
    //...End Database Columns
    private AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
    /**
     * Kept as fields so the page handler can be moved to a new leading chunk on merge and so
     * neither handler is registered twice.
     */
    private Signal.Handler<List<CollectionElement>> _pageAddedSignalHandler = null;
    private Signal.Handler<PropertyChange<CollectionChunks>> _chunkMergedHandler = null;
    /**
     * Held from the descriptor constructor until postConstruct, since the parser and factory they
     * need are not injected yet during construction.
     */
    private LinkDescriptor _layoutLink = null;
    private ElementsDescriptor _elementsDescriptor = null;
    /**
     * Serializes the lookup-then-create done by the getOrCreate pinning methods.
     */
    private final Object _operationLock = new Object();
    /**
     * Each flag makes its lazy default run once per instance and also serves as the monitor that
     * makes concurrent first callers wait.
     */
    private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedLocalStorageId = new AtomicBoolean(false);
    //endregion

    //region Construction
    public static Dao<Collection, String> getDao() throws SQLException {
        // Created on first use through the statically injected PersistenceManager and shared by
        // all instances.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Collection.class, "Collection");
        }
        return _dao;
    }

    /**
     * Used for database rows and by the injection adapter; _openTo and _localStorageId stay unset
     * here, and _hasLoadedLayout stays false so getLayout will load the foreign row.
     */
    public Collection() {
        _allowDownload = null;
        _isHorizontalNavigationEnabled = null;
        _matrix = null;
        _readingPosition = null;
        _findElementHref = null;
        _backgroundHref = null;
        _openCount = 0;
        _pinState = PinState.NONE.mask;
        _tempRoot = null;
        _root = null;
        _downloadFlags = DownloadPart.NOTHING.mask;
    }

    public Collection(CollectionDescriptor desc) {
        super(desc);
        _allowDownload = null;
        _isHorizontalNavigationEnabled = null;
        _matrix = null;
        _readingPosition = null;
        _findElementHref = null;
        _backgroundHref = null;
        _openCount = 0;
        _pinState = PinState.NONE.mask;
        _tempRoot = null;
        _root = null;
        _downloadFlags = DownloadPart.NOTHING.mask;

        // A new collection gets a random id at once, so its storage directories never need the
        // lazy fallback.
        _localStorageId = UUID.randomUUID().toString();

        _allowDownload = desc.allowDownload;
        _openTo = OpenTo.parse(desc.openTo);
        _readingPosition = ReadingPosition.parse(desc.readingPosition);
        // A missing flag means horizontal navigation is enabled.
        _isHorizontalNavigationEnabled = (desc.horizontalNavigation == null) || desc.horizontalNavigation;

        // A layout resolved from the descriptor is already complete, so getLayout must not reload
        // it from the database.
        _hasLoadedLayout.set(true);

        if (desc.elements != null)
            _elementsDescriptor = desc.elements;

        if (desc.links != null) {
            Map<String, LinkDescriptor> links = desc.links;
            if (links.containsKey("findElement"))
                _findElementHref = links.get("findElement").href;

            if (links.containsKey("background"))
                _backgroundHref = new DynamicSizedImageHref(links.get("background"));

            if (links.containsKey("layout"))
                _layoutLink = links.get("layout");
        }
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // Puts this instance in the DAO's cache under its id; a failure is only logged and
        // construction continues.
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Collection.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }

        // Create an empty CollectionChunks
        if (_chunks == null) {
            _chunks = _entityFactory.createCollectionChunks(this);
            // Marked loaded because the factory built it, so getChunks will not inject it again.
            _hasLoadedChunks.set(true);
        }

        // Resolved here rather than in the constructor because it needs the injected parser and
        // factory; the factory may hand back an existing Layout.
        if (_layoutLink != null)
            _layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));

        // Must follow chunk creation above; the descriptor's first page of elements becomes a
        // paged chunk.
        if (_elementsDescriptor != null)
            _chunks.createPagedChunk(_elementsDescriptor);

        // Shells get no matrix, and a row loaded with a serialized matrix keeps it instead of
        // being laid out again.
        if (!isShell() && _matrix == null)
            initializeMatrix();

        ISignalingPagedChunk leadingChunk = getLeadingChunk();
        // Keeps the matrix in step with the leading chunk. New pages are laid out as they arrive,
        // and a merge that replaces the leading chunk moves the page listener to the new chunk.
        // initializeMatrix may have attached them already.
        if (_matrix != null && leadingChunk != null && _pageAddedSignalHandler == null) {
            _pageAddedSignalHandler = new Signal.Handler<List<CollectionElement>>() {
                @Override
                public void onDispatch(List<CollectionElement> data) {
                    loadCardsIntoMatrix(data);
                }
            };
            leadingChunk.getPageAddedSignal().add(_pageAddedSignalHandler);

            _chunkMergedHandler = new Signal.Handler<PropertyChange<CollectionChunks>>() {
                @Override
                public void onDispatch(PropertyChange<CollectionChunks> change) {
                    loadCardsIntoMatrix(change);
                }
            };
            getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
        }
    }
    //endregion

    //region Public API
    @Override
    public String getType() {
        return "Collection";
    }

    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if(!(desc instanceof CollectionDescriptor))
            throw new IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection");
        CollectionDescriptor collectionDescriptor = (CollectionDescriptor)desc;

        // The super call runs inside the write lock and returns the list this method appends to,
        // so the inherited and collection changes are reported together.
        _writeLock.lock();

        List<PropertyChange<Collection>> changes;
        try {
            changes = super.updateWith(key, caller, desc, suppressChangeSignal);
            if(collectionDescriptor.openTo != null) {
                OpenTo newValue = OpenTo.parse(collectionDescriptor.openTo);
                if (newValue != null && !newValue.equals(_openTo)) {
                    changes.add(new PropertyChange<Collection>(this, "openTo", _openTo, newValue, caller));
                    _openTo = newValue;
                }
            }

            if (collectionDescriptor.allowDownload != null && (_allowDownload != collectionDescriptor.allowDownload)) {
                changes.add(new PropertyChange<Collection>(this, "allowDownload", _allowDownload, collectionDescriptor.allowDownload, caller));
                _allowDownload = collectionDescriptor.allowDownload;
            }

            if (collectionDescriptor.horizontalNavigation != null) {
                boolean newIsHorizontalNavEnabled = collectionDescriptor.horizontalNavigation;
                if (newIsHorizontalNavEnabled != _isHorizontalNavigationEnabled) {
                    changes.add(new PropertyChange<Collection>(this, "horizontalNavigation", _isHorizontalNavigationEnabled, newIsHorizontalNavEnabled, caller));
                    _isHorizontalNavigationEnabled = newIsHorizontalNavEnabled;
                }
            }

            if(collectionDescriptor.readingPosition != null) {
                ReadingPosition newValue = ReadingPosition.parse(collectionDescriptor.readingPosition);
                if(newValue != null && !newValue.equals(_readingPosition)) {
                    changes.add(new PropertyChange<Collection>(this, "readingPosition", _readingPosition, newValue, caller));
                    _readingPosition = newValue;
                }
            }

            if(collectionDescriptor.links != null) {
                Map<String, LinkDescriptor> links = collectionDescriptor.links;
                if(links.containsKey("findElement")) {
                    String newValue = links.get("findElement").href;
                    if(!newValue.equals(_findElementHref)) {
                        changes.add(new PropertyChange<Collection>(this, "findElementHref", _findElementHref, newValue, caller));
                        _findElementHref = newValue;
                    }
                }

                if(links.containsKey("background")) {
                    DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("background"));
                    if(!newValue.equals(_backgroundHref)) {
                        changes.add(new PropertyChange<Collection>(this, "backgroundHref", _backgroundHref, newValue, caller));
                        _backgroundHref = newValue;
                    }
                }

                if(links.containsKey("layout")) {
                    LayoutDescriptor layoutDescriptor = _entityParser.linkToLayoutDescriptor(links.get("layout"));
                    Layout newLayout = _entityFactory.getOrCreateLayout(layoutDescriptor);
                    // Compared by reference, so a change is recorded whenever the factory returns
                    // a different Layout object.
                    if(newLayout != _layout) {
                        changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, caller));
                        _layout = newLayout;
                    }
                }
            }

            // New elements become another paged chunk, after the links set the layout its cards need; this is not recorded as a property change.
            if(collectionDescriptor.elements != null)
                _chunks.createPagedChunk(collectionDescriptor.elements);

            // Any recorded change marks the row dirty and retries building a missing matrix, since
            // layout or elements may only now be present; initializeMatrix does nothing without
            // both.
            if(!changes.isEmpty()) {
                _persisted.set(false);

                if (_matrix == null)
                    initializeMatrix();
            }

            // Dispatched while the write lock is still held, so handlers run inside it.
            if (!suppressChangeSignal)
                _changedSignal.dispatch(changes);
        }
        finally {
            _writeLock.unlock();
        }

        // Returned even when the signal was suppressed, so the caller can dispatch the changes
        // itself.
        return changes;
    }

    @Override
    public EntityRefreshOperation refresh() {
        // Under _refreshLock, a refresh already running as the state-changing operation is
        // returned instead of starting a second one; otherwise a new one is created and started on
        // _executor, and a DoubleStartException is only logged.
        synchronized (_refreshLock) {
            EntityRefreshOperation operation;
            Operation op = getCurrentStateChangingOperation();
            if (op instanceof CollectionRefreshOperation)
                operation = (CollectionRefreshOperation) op;
            else {
                op = _operationFactory.createCollectionRefreshOperation(this);
                try {
                    op.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                operation = (EntityRefreshOperation) op;
            }

            return operation;
        }
    }

    public CollectionChunks getChunks() {
        // getAndSet makes the graph injection into deserialized chunks happen at most once; it
        // runs before the read lock is taken.
        if(!_hasLoadedChunks.getAndSet(true) && _chunks != null)
            _applicationGraph.inject(_chunks);
        _readLock.lock();
        try {
            return _chunks;
        }
        finally {
            _readLock.unlock();
        }
    }

    public OpenTo getOpenTo() {
        _readLock.lock();
        try {
            return _openTo;
        }
        finally {
            _readLock.unlock();
        }
    }

    public boolean getAllowDownload() {
        _readLock.lock();
        try {
            // Null means the descriptor never set the flag and is read as false.
            return _allowDownload != null && _allowDownload;
        }
        finally {
            _readLock.unlock();
        }
    }

    public boolean isHorizontalNavigationEnabled() {
        _readLock.lock();
        try {
            return _isHorizontalNavigationEnabled;
        }
        finally {
            _readLock.unlock();
        }
    }

    public ReadingPosition getReadingPosition() {
        _readLock.lock();
        try {
            return _readingPosition;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getFindElementHref() {
        _readLock.lock();
        try {
            return _findElementHref;
        }
        finally {
            _readLock.unlock();
        }
    }

    public DynamicSizedImageHref getDynamicBackgroundHref() {
        _readLock.lock();
        try {
            return _backgroundHref;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getBackgroundHref() {
        _readLock.lock();
        try {
            // Returns only the default href of the dynamic image, or null when no background link
            // was seen.
            return _backgroundHref == null ? null : _backgroundHref.getDefaultHref();
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * A row loaded from the database holds only the foreign Layout id. The first call replaces it
     * with the full row and subscribes to its change and invalidate signals. Later calls, and
     * collections built from descriptors, skip this step. If the query fails it is logged, the
     * id-only Layout stays, and a later call tries again.
     */
    public Layout getLayout() {
        if(!_hasLoadedLayout.getAndSet(true) && _layout != null) {
            try {
                // The query is serialized on Layout's shared DATABASE_LOCK.
                synchronized (Layout.DATABASE_LOCK) {
                    _layout = Layout.getDao().queryForId(_layout.getId());
                }
                // Subscribed only after a successful load, so a cellsPerRow change or an
                // invalidate rebuilds this collection's matrix.
                _layout.getChangedSignal().add(_layoutChangeHandler);
                _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
            }
            catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
                _hasLoadedLayout.set(false);
            }
        }
        _readLock.lock();
        try {
            return _layout;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * True only for a non-shell collection whose matrix exists and whose non-shell layout has a
     * distilled form of every card template for the matrix and current orientation; a layout with
     * no templates passes the loop.
     */
    public boolean isDistilled() {
        if (isShell())
            return false;

        if (_matrix == null || getLayout() == null || getLayout().isShell())
            return false;

        for (LayoutCardTemplate layoutTemplate : getLayout().getCardTemplates()) {
            if (!layoutTemplate.getCardTemplate().hasDistilled(_matrix, _deviceUtils.getCurrentOrientation()))
                return false;
        }

        return true;
    }

    /**
     * Exact equality: true only when the stored value is this state's mask.
     */
    public boolean isPinStateSet(Collection.PinState state) {
        _readLock.lock();
        try {
            return _pinState == state.mask;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Requires the modification key; replaces the state under the write lock and dispatches a
     * change after unlocking, only when the value differed.
     */
    public void setPinState(ModificationKey key, Object caller, PinState state) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        List<PropertyChange<Collection>> changes = new ArrayList<PropertyChange<Collection>>();
        _writeLock.lock();
        try {
            int pinState = _pinState;
            _pinState = state.mask;
            if (pinState != _pinState) {
                changes.add(new PropertyChange<Collection>(this, "pinState", pinState, _pinState, caller));
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        if(!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }

    /**
     * Returns the first current operation of this type, or a new one from the factory; the new one
     * is not started here. The five methods below follow the same pattern for their own operation
     * types.
     */
    public SetPinInProgressOperation getOrCreateSetPinInProgressOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values()) {
                if (operation instanceof SetPinInProgressOperation)
                    return (SetPinInProgressOperation) operation;
            }

            return _operationFactory.createSetCollectionPinInProgressOperation(this);
        }
    }

    public SetPinnedOperation getOrCreateSetPinnedOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values()) {
                if (operation instanceof SetPinnedOperation)
                    return (SetPinnedOperation) operation;
            }

            return _operationFactory.createSetCollectionPinnedOperation(this);
        }
    }

    public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values()) {
                if (operation instanceof SetPinnedWithErrorOperation)
                    return (SetPinnedWithErrorOperation) operation;
            }

            return _operationFactory.createSetCollectionPinnedWithErrorOperation(this);
        }
    }

    public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values()) {
                if (operation instanceof ClearPinFlagsOperation)
                    return (ClearPinFlagsOperation) operation;
            }

            return _operationFactory.createClearPinFlagsOperation(this);
        }
    }

    public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values()) {
                if (operation instanceof PinCollectionPagedChunksOperation)
                    return (PinCollectionPagedChunksOperation) operation;
            }

            return _operationFactory.createPinCollectionPagedChunksOperation(this);
        }
    }

    public UnpinCollectionOperation getOrCreateUnpinOperation() {
        synchronized (_operationLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values()) {
                if (operation instanceof UnpinCollectionOperation)
                    return (UnpinCollectionOperation) operation;
            }

            return _operationFactory.createUnpinCollectionOperation(this);
        }
    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            // Rows without an id get a fresh random one on first call, which marks the row dirty
            // so the id is saved and later paths stay stable.
            synchronized (_haveLoadedLocalStorageId) {
                if(!_haveLoadedLocalStorageId.getAndSet(true)) {
                    if(_localStorageId == null) {
                        _localStorageId = UUID.randomUUID().toString();
                        _persisted.set(false);
                    }
                }
                return _localStorageId;
            }
        }
        finally {
            _readLock.unlock();
        }
    }

    public File getTempRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedTempRoot) {
                if (!_haveLoadedTempRoot.getAndSet(true)) {
                    if (_tempRoot == null) {
                        // The external cache directory is preferred; when Android returns null for
                        // it, the internal cache directory is used.
                        File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                        if(cacheDir == null) {
                            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                            cacheDir = MainApplication.getAppContext().getCacheDir();
                        }
                        // Named by the storage id, giving cacheDir/<id>, so temp and permanent
                        // roots share a name under different parents.
                        _tempRoot = new File(cacheDir, getLocalStorageId());
                        _persisted.set(false);
                    }
                }
                return _tempRoot;
            }
        }
        finally {
            _readLock.unlock();
        }
    }

    public File getRoot() {
        _readLock.lock();
        try {
            synchronized (_haveLoadedRoot) {
                if(!_haveLoadedRoot.getAndSet(true)) {
                    if(_root == null) {
                        File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
                        // The permanent root is externalFilesDir/<id>; like the temp root it is
                        // computed once and then kept in its column.
                        _root = new File(externalFilesDir, getLocalStorageId());
                        _persisted.set(false);
                    }
                }
                return _root;
            }
        }
        finally {
            _readLock.unlock();
        }
    }

    @Override
    public void setLastAccessedTime(ModificationKey key, long time) {
        if(!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        _writeLock.lock();
        try {
            // Writing the same time again leaves the row clean.
            if(_lastAccessedTime != time) {
                _lastAccessedTime = time;
                _persisted.set(false);
            }
        }
        finally {
            _writeLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Checks bits under the read lock. With flags 3, DOWNLOAD_INITIATED and BROWSE_PAGE both pass
     * and the result is true; with flags 1, BROWSE_PAGE fails since 1 & 2 == 0. An empty argument
     * list throws.
     */
    public boolean isDownloaded(Collection.DownloadPart... downloadParts) {
        _readLock.lock();
        try {
            if (downloadParts.length == 0)
                throw new IllegalArgumentException("Must specify at least one part");

            for (Collection.DownloadPart part : downloadParts) {
                switch (part) {
                    case NOTHING:
                        if (_downloadFlags == 0)
                            return true;
                        break;

                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                        if ((_downloadFlags & part.mask) == 0)
                            return false;
                        break;

                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }
            }
            return true;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Requires the modification key. DOWNLOAD_INITIATED and BROWSE_PAGE add their bit; NOTHING and
     * PURGE_IN_PROGRESS replace the whole mask. The row is marked dirty only when the stored flags
     * end up different; with no parts, nothing changes.
     */
    public void setDownloaded(ModificationKey key, Collection.DownloadPart... parts) {
        if(!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        _writeLock.lock();
        try {
            // Parts apply in order: from 1, (BROWSE_PAGE) gives 3; (BROWSE_PAGE, NOTHING) gives 0;
            // (PURGE_IN_PROGRESS) from 3 gives 4, dropping the other bits.
            int preUpdate = _downloadFlags;
            for (Collection.DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                    case PURGE_IN_PROGRESS:
                        _downloadFlags = part.mask;
                        break;

                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                        _downloadFlags |= part.mask;
                        break;

                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                }
            }

            if (preUpdate != _downloadFlags)
                _persisted.set(false);
        }
        finally {
            _writeLock.unlock();
        }
    }
    //endregion

    //region ContentElement Overrides
    @Override
    protected Dao<Collection, String> getInternalDao() throws SQLException {
        // Supplies the shared static DAO to the ContentElement persistence code.
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }
    //endregion

    public int incrementViewCount() {
        // The increment runs under the write lock; the returned count is read after unlocking.
        _writeLock.lock();
        try {
            _openCount += 1;
        } finally {
            _writeLock.unlock();
        }

        return _openCount;
    }

    /**
     * Null when no chunks exist, which initializeMatrix and postConstruct treat as "no matrix
     * yet".
     */
    public ISignalingPagedChunk getLeadingChunk() {
        return getChunks() != null ? getChunks().getLeadingChunk() : null;
    }

    /**
     * Reuses a running load-more operation if it is the current state-changing one; otherwise the
     * factory may return null, in which case nothing starts and null is returned.
     */
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option) {
        CollectionLoadMoreElementsOperation operation;
        Operation op = getCurrentStateChangingOperation();
        if (op instanceof CollectionLoadMoreElementsOperation) {
            operation = (CollectionLoadMoreElementsOperation) op;
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
        } else {
            operation = _operationFactory.createCollectionLoadMoreElementsOperation(elements, option);
            if (operation != null) {
                try {
                    operation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
        }

        return operation;
    }

    /**
     * Runs on a chunk merge. It acts only when the replaced chunk is the one the matrix tracks and
     * the new chunk is now leading; it then moves the matrix and page handler to the new chunk and
     * lays out only the elements beyond the current card count.
     */
    private void loadCardsIntoMatrix(PropertyChange<CollectionChunks> change) {
        if (_matrix == null)
            throw new IllegalStateException("The CardMatrix does not appear to be initialized! Please ensure initializeMatrix is called before attempting to load new cards.");

        // Locks the matrix so merge handling and page additions do not interleave; the nested call
        // re-enters the same monitor.
        synchronized (_matrix) {
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) change.getNewValue();
            if (oldChunk == _matrix.getPagedChunk() && newChunk == getLeadingChunk()) {

                _matrix.setPagedChunk(newChunk);

                oldChunk.getPageAddedSignal().remove(_pageAddedSignalHandler);
                newChunk.getPageAddedSignal().add(_pageAddedSignalHandler);

                List<CollectionElement> newElements = newChunk.getElements();
                // For example, with 20 cards and 30 elements in the new chunk, subList(20, 30)
                // passes just the 10 new elements on.
                if (_matrix.getCount() < newElements.size()) {
                    List<CollectionElement> newElementsAdded = newElements.subList(_matrix.getCount(), newElements.size());
                    loadCardsIntoMatrix(newElementsAdded);
                }
            }
        }
    }

    private void loadCardsIntoMatrix(Iterable<CollectionElement> elements) {
        if (_matrix == null)
            throw new IllegalStateException("The CardMatrix does not appear to be initialized! Please ensure initializeMatrix is called before attempting to load new cards.");

        synchronized (_matrix) {

            ISignalingPagedChunk pagedChunk = _matrix.getPagedChunk();

            // Skipped when the matrix already holds as many cards as the chunk's current size; a
            // matrix with no chunk always proceeds.
            if (pagedChunk == null || _matrix.getCount() != pagedChunk.currentSize()) {
                List<Card> cards = new ArrayList<Card>();

                for (CollectionElement element : elements) {
                    boolean shouldShow = true;

                    ContentElement<?> content = element.getContentElement();
                    Collection parent = element.getCollection();
                    Layout layout = (parent != null) ? parent.getLayout() : null;
                    CardTemplate template = element.getCardTemplate();

                    // Articles show unless they hide themselves from the browse page; other
                    // content needs a template that its parent collection's layout contains, and
                    // is logged and hidden otherwise.
                    if (content instanceof Article) {
                        Article article = (Article) content;

                        shouldShow = !article.hideFromBrowsePage();
                    } else if (template == null || layout == null || !layout.hasTemplate(template)) {
                        shouldShow = false;
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Hiding item from BrowseView because of content problems: %s", content);
                    }

                    if (shouldShow)
                        cards.add(new Card(element));
                }

                // The layout algorithm places the new cards into the matrix, which changes a
                // persisted column, so the row is marked dirty and saved in the background; with
                // no visible cards nothing is written.
                if (cards.size() > 0) {
                    LayoutAlgorithm.apply(_matrix, cards, null);
                    _persisted.set(false);
                    backgroundPersist();
                }
            }
        }
    }

    /**
     * Creates the operation for the given collection, not necessarily this one, but checks and
     * reuses this instance's current state-changing operation.
     */
    public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAt loadAt) {
        CollectionLoadElementsOperation operation;
        Operation op = getCurrentStateChangingOperation();
        if (op instanceof CollectionLoadElementsOperation) {
            DpsLog.d(DpsLogCategory.MODEL, "getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
            operation = (CollectionLoadElementsOperation) op;
        } else {
            operation = _operationFactory.createCollectionLoadElementsOperation(collection, loadAt);
            if (operation != null) {
                try {
                    operation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
        }

        return operation;
    }

    public void loadAtSync(LoadAt loadAt) throws Throwable {
        // A load through the entity fetch starts from a fresh empty CollectionChunks; every other
        // type loads into the existing chunks. Failures propagate as Throwable.
        if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAt.getType()) {
            // Create an empty CollectionChunks
            _chunks = _entityFactory.createCollectionChunks(this);
            _hasLoadedChunks.set(true);
        }
        getChunks().loadAt(loadAt);
    }

    /**
     * Replaces the chunks with a new instance holding only the given elements; the matrix and its
     * handlers are not touched here.
     */
    public void setSideloadedCollectionElements(List<CollectionElement> elements) {
        // Create a new CollectionChunks holding the sideloaded elements
        _chunks = _entityFactory.createCollectionChunks(this);
        _chunks.createPagedChunk(elements);
        _hasLoadedChunks.set(true);
    }

    public CardMatrix getMatrix() {
        _readLock.lock();
        try {
            return _matrix;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Builds the matrix only when both a leading chunk and a layout exist, sized by the layout's
     * cells per row, then lays out the chunk's current elements and announces it with a null old
     * value.
     */
    public void initializeMatrix() {
        ISignalingPagedChunk leadingChunk = getLeadingChunk();
        if (leadingChunk != null && getLayout() != null) {
            _matrix = new CardMatrix(leadingChunk, getLayout().getCellsPerRow());
            LinkedList<CollectionElement> elements = leadingChunk.getElements();
            if (elements != null)
                loadCardsIntoMatrix(elements);
            _changedSignal.dispatch(PropertyChange.createList(this, "cardMatrix", null, _matrix));

            // Handlers are created once, so a rebuild after a layout change keeps the existing
            // registrations rather than adding duplicates.
            if (_pageAddedSignalHandler == null) {
                _pageAddedSignalHandler = new Signal.Handler<List<CollectionElement>>() {
                    @Override
                    public void onDispatch(List<CollectionElement> data) {
                        loadCardsIntoMatrix(data);
                    }
                };
                leadingChunk.getPageAddedSignal().add(_pageAddedSignalHandler);

                _chunkMergedHandler = new Signal.Handler<PropertyChange<CollectionChunks>>() {
                    @Override
                    public void onDispatch(PropertyChange<CollectionChunks> change) {
                        loadCardsIntoMatrix(change);
                    }
                };
                getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
            }
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // Used by the inherited loading code to turn a fetched JSON stream into a
        // CollectionDescriptor.
        return _entityParser.parseCollection(json);
    }

    //region Listeners
    private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Layout>> changes) {
            for (PropertyChange<Layout> change : changes) {
                if ("cellsPerRow".equals(change.getPropertyName())) {
                    _matrix = null;
                    initializeMatrix();
                }
            }
        }
    };

    /**
     * An invalidated layout always rebuilds the matrix from the leading chunk.
     */
    private Signal.Handler<Void> _layoutInvalidateHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            _matrix = null;
            initializeMatrix();
        }
    };
    //endregion
}
