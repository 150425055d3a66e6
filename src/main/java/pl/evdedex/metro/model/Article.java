/*
 * Persisted article entity read and written through an ORMLite DAO. Fields annotated with
 * DatabaseField are columns. The tiles, the parsed manifest.json and the named anchor live only in
 * memory. Each mutator checks the ModificationKey, changes its fields under the inherited write
 * lock, marks the entity unpersisted, and dispatches a PropertyChange list on _changedSignal after
 * unlocking. Folder paths are derived lazily from a random local storage id under _rootLock. Tiles
 * and shared-resource joins are queried from their own tables under those tables' locks.
 */
package pl.evdedex.metro.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.articlemodel.LayoutType;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.enums.AccessState;
import pl.evdedex.metro.model.joins.ArticleSharedResource;
import pl.evdedex.metro.model.vo.ArticleDescriptor;
import pl.evdedex.metro.model.vo.ArticleManifestDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.model.vo.LinkDescriptor;
import pl.evdedex.metro.model.vo.ManifestJsonDescriptor;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.article.RefreshProductIdsOperation;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.ModificationKey;

/**
 * An article: its access state, where its content and manifest are delivered, and the state of its
 * download. The files live in the article's own folder; a sideloaded article's folder is the one it
 * was found in, and its files count as downloaded.
 */
@DatabaseTable
public class Article extends ContentElement<Article> implements Purgeable {
    /**
     * The download state stored in the downloadFlags column. Each state includes the bits of the
     * states before it, so a fully downloaded article has also pre-downloaded its assets.
     * PURGE_IN_PROGRESS stands alone.
     */
    public enum DownloadPart {
        /**
         * The masks are 1, 3 (1|2) and 7 (1|2|4), while PURGE_IN_PROGRESS is bit 8 on its own.
         * setDownloaded stores one mask as the whole value, so moving to PURGE_IN_PROGRESS drops
         * every asset bit.
         */
        NOTHING(0), DOWNLOAD_INITIATED(1), PRE_DOWNLOADED_ASSETS(3), ALL_ASSETS(7), PURGE_IN_PROGRESS(8);

        public final int mask;

        DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    /**
     * Created lazily by getDao and shared by every Article.
     */
    static Dao<Article, String> _dao = null;
    /**
     * Guards access to the Article table; it is handed to the base class through getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Static injection; it must happen before getDao is first called, since getDao creates the DAO
     * through it.
     */
    @Inject static PersistenceManager _persistenceManager;
    /**
     * Parses delivery-service JSON for jsonToDescriptor.
     */
    @Inject EntityDeliveryServiceParser _entityParser;

    @DatabaseField(columnName = "accessState") private AccessState _accessState;
    @DatabaseField(columnName = "hideFromBrowsePage") private boolean _hideFromBrowsePage;
    @DatabaseField(columnName = "isLegacyFolioFormat") private boolean _isLegacyFolioFormat;
    @DatabaseField(columnName = "contentHref") private String _contentHref;
    @DatabaseField(columnName = "manifestHref") private String _manifestHref;
    @DatabaseField(columnName = "manifest", dataType = DataType.SERIALIZABLE) private ArticleManifestDescriptor _manifest;
    @DatabaseField(columnName = "layoutPolicy") private LayoutType _layoutPolicy;
    @DatabaseField(columnName = "isSmoothScrolling") private boolean _isSmoothScrolling;
    @DatabaseField(columnName = "isParsed") private boolean _isParsed;
    /**
     * Download folder, set lazily by getTempRoot and stored as a serialized File.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE) private File _tempRoot;
    /**
     * Install folder. A sideloaded article takes it from its descriptor; otherwise getRoot sets it
     * lazily.
     */
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE) private File _root;
    /**
     * Random UUID that names both folders, so each article's files stay apart from every other
     * article's.
     */
    @DatabaseField(columnName = "localStorageId") private String _localStorageId;
    @DatabaseField(columnName = "lastAccessedTime") private long _lastAccessedTime;
    /**
     * Holds a single DownloadPart mask, not a combination chosen bit by bit.
     */
    @DatabaseField(columnName = "downloadFlags") private int _downloadFlags;

    /**
     * Loaded from the Tile table on first use.
     */
    private volatile List<Tile> _tiles = null;
    /**
     * This field and the anchor are volatile, kept in memory only, and read without the read lock.
     */
    private volatile ManifestJsonDescriptor _manifestJson = null;
    private volatile String _namedAnchor = null;
    /**
     * Guards the lazy creation of the storage id and both folders, separately from the read/write
     * lock.
     */
    private final Object _rootLock = new Object();

    public static Dao<Article, String> getDao() throws SQLException {
        if (_dao == null) _dao = _persistenceManager.createDao(Article.class, String.class);
        return _dao;
    }

    /**
     * No-argument constructor for ORMLite, which fills the columns by reflection.
     */
    Article() {
    }

    public Article(ArticleDescriptor desc) {
        super(desc);
        _accessState = AccessState.parse(desc.accessState);
        // A missing flag counts as visible.
        _hideFromBrowsePage = desc.hideFromBrowsePage != null && desc.hideFromBrowsePage;
        _isLegacyFolioFormat = desc.isLegacyFolioFormat;
        _contentHref = getHref(desc, "contentUrl");
        _manifestHref = getHref(desc, "articleFolio");
        // A fresh id for each constructed article. No folder is created here; both are only
        // derived later from this id.
        _localStorageId = UUID.randomUUID().toString();
        _root = desc.root;
        // A root given in the descriptor marks a sideloaded article, so it starts fully downloaded
        // (mask 7); every other article starts at 0.
        _downloadFlags = desc.root != null ? DownloadPart.ALL_ASSETS.mask : DownloadPart.NOTHING.mask;
    }

    private static String getHref(EntityDescriptor desc, String linkName) {
        // A null links map or a missing link yields a null href instead of throwing.
        LinkDescriptor link = desc.links != null ? desc.links.get(linkName) : null;
        return link != null ? link.href : null;
    }

    @Override
    public String getType() {
        return "Article";
    }

    /**
     * A change of the access state is reported as "accessState".
     */
    @Override
    public List<PropertyChange<Article>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!(desc instanceof ArticleDescriptor))
            throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
        ArticleDescriptor ad = (ArticleDescriptor) desc;

        List<PropertyChange<Article>> changes;
        _writeLock.lock();
        try {
            // The base update runs with suppressChangeSignal true, so its changes join this list
            // and at most one signal goes out for the whole update.
            changes = super.updateWith(key, caller, desc, true);
            AccessState accessState = AccessState.parse(ad.accessState);
            // A null parsed state leaves the current one in place.
            if (accessState != null && accessState != _accessState) {
                changes.add(new PropertyChange<Article>(this, "accessState", _accessState, accessState, caller));
                _accessState = accessState;
            }
            // The Boolean is unboxed for the comparison; a missing value keeps the current flag.
            if (ad.hideFromBrowsePage != null && ad.hideFromBrowsePage != _hideFromBrowsePage) {
                changes.add(new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage, ad.hideFromBrowsePage, caller));
                _hideFromBrowsePage = ad.hideFromBrowsePage;
            }
            // Hrefs are replaced but never cleared: a descriptor without the link keeps the old
            // href.
            String contentHref = getHref(ad, "contentUrl");
            if (contentHref != null && !contentHref.equals(_contentHref)) {
                changes.add(new PropertyChange<Article>(this, "contentHref", _contentHref, contentHref, caller));
                _contentHref = contentHref;
            }
            String manifestHref = getHref(ad, "articleFolio");
            if (manifestHref != null && !manifestHref.equals(_manifestHref)) {
                changes.add(new PropertyChange<Article>(this, "manifestHref", _manifestHref, manifestHref, caller));
                _manifestHref = manifestHref;
            }
            // Any change, including one from the base class, marks the entity unpersisted.
            if (!changes.isEmpty())
                _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // Dispatched outside the write lock, so listeners run without the lock being held.
        if (!changes.isEmpty() && !suppressChangeSignal)
            _changedSignal.dispatch(changes);
        return changes;
    }

    public AccessState getAccessState() {
        _readLock.lock();
        try {
            return _accessState;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean hideFromBrowsePage() {
        _readLock.lock();
        try {
            return _hideFromBrowsePage;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isLegacyFolioFormat() {
        _readLock.lock();
        try {
            return _isLegacyFolioFormat;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The href of the article's manifest.json.
     */
    public String getContentHref() {
        _readLock.lock();
        try {
            return _contentHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The href the article's files are resolved against (its manifest.xml for legacy folios).
     */
    public String getManifestHref() {
        _readLock.lock();
        try {
            return _manifestHref;
        } finally {
            _readLock.unlock();
        }
    }

    public ArticleManifestDescriptor getManifest() {
        _readLock.lock();
        try {
            return _manifest;
        } finally {
            _readLock.unlock();
        }
    }

    public void setManifest(ModificationKey key, Object caller, ArticleManifestDescriptor manifest) {
        // Every mutator rejects a caller without the item's modification key before it touches any
        // state.
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        _writeLock.lock();
        try {
            // Always marks the entity unpersisted, even when the same manifest is set again.
            _manifest = manifest;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Sets what the article's Article.xml or Folio.xml says about its layout.
     */
    public void setLayout(ModificationKey key, Object caller, LayoutType layoutPolicy, boolean isSmoothScrolling) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        _writeLock.lock();
        try {
            _layoutPolicy = layoutPolicy;
            _isSmoothScrolling = isSmoothScrolling;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    public LayoutType getLayoutPolicy() {
        _readLock.lock();
        try {
            return _layoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True when the article scrolls continuously instead of paging from tile to tile.
     */
    public boolean isSmoothscrolling() {
        _readLock.lock();
        try {
            return _isSmoothScrolling;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The parsed manifest.json; kept in memory only.
     */
    public ManifestJsonDescriptor getManifestJson() {
        // Volatile and unlocked: this is a plain read of the last value set.
        return _manifestJson;
    }

    public void setManifestJson(ManifestJsonDescriptor manifestJson) {
        _manifestJson = manifestJson;
    }

    /**
     * The anchor within the article to show, from a navto link; kept in memory only.
     */
    public void setNamedAnchor(String namedAnchor) {
        _namedAnchor = namedAnchor;
    }

    /**
     * The publication the app shows, whose content this article is.
     */
    public Publication getPublication() {
        // Does not depend on the article itself; it returns the app's current publication.
        return MainApplication.getPublication().getCurrent();
    }

    public boolean canPreview() {
        // Delegates the preview decision to the entitlement service.
        return _entitlementService.canPreview(this);
    }

    /**
     * Returns the running product ids refresh, or creates and starts one.
     */
    public RefreshProductIdsOperation refreshProductIds() {
        // The lock makes the check and the start one step, so concurrent callers share one
        // operation instead of starting two.
        synchronized (_refreshLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            // A refresh that is already the running state-changing operation is reused.
            if (op instanceof RefreshProductIdsOperation)
                return (RefreshProductIdsOperation) op;

            RefreshProductIdsOperation operation = _operationFactory.createRefreshProductIdsOperation(this);
            try {
                operation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return operation;
        }
    }

    /**
     * The article's tiles in index order.
     */
    public List<Tile> getTiles() {
        // Read once into a local, so a concurrent setTiles or purgeTiles cannot swap the list
        // between the null check and the return.
        List<Tile> tiles = _tiles;
        if (tiles == null) {
            synchronized (Tile.DATABASE_LOCK) {
                try {
                    // Sorted by index ascending, the same order that setTiles receives.
                    tiles = Tile.getDao().queryBuilder().orderBy("index", true).where().eq("articleId", this).query();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the tiles of %s", this);
                    // The empty list returned on failure is not cached, so the next call queries
                    // again.
                    return new ArrayList<Tile>();
                }
            }
            _tiles = tiles;
        }
        return tiles;
    }

    /**
     * Sets the tiles just parsed (and persisted), in index order.
     */
    public void setTiles(ModificationKey key, Object caller, List<Tile> tiles) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        // Replaces only the in-memory list; nothing is written to the database here.
        _tiles = tiles;
    }

    /**
     * Deletes the article's tiles.
     */
    public void purgeTiles(ModificationKey key, Object caller) throws SQLException {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        synchronized (Tile.DATABASE_LOCK) {
            DeleteBuilder<Tile, ?> deleteBuilder = Tile.getDao().deleteBuilder();
            deleteBuilder.where().eq("articleId", this);
            deleteBuilder.delete();
        }
        // Cached as empty, so getTiles does not query the deleted rows again.
        _tiles = new ArrayList<Tile>();
    }

    /**
     * The joins to the shared resources the article's manifest.json lists.
     */
    public List<ArticleSharedResource> getArticleSharedResources() {
        synchronized (ArticleSharedResource.DATABASE_LOCK) {
            try {
                // Not cached: each call queries the join table.
                return ArticleSharedResource.getDao().queryBuilder().where().eq("articleId", this).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the shared resources of %s", this);
                return new ArrayList<ArticleSharedResource>();
            }
        }
    }

    public boolean isParsed() {
        _readLock.lock();
        try {
            return _isParsed;
        } finally {
            _readLock.unlock();
        }
    }

    public void setParsed(ModificationKey key, Object caller, boolean parsed) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        boolean oldValue;
        _writeLock.lock();
        try {
            oldValue = _isParsed;
            _isParsed = parsed;
            // Only an actual change marks the entity unpersisted and sends a signal.
            if (oldValue != parsed)
                _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        if (oldValue != parsed)
            _changedSignal.dispatch(PropertyChange.createList(this, "isParsed", oldValue, parsed, caller));
    }

    /**
     * True when every part is downloaded. NOTHING is true only when nothing is.
     */
    public boolean isDownloaded(DownloadPart... parts) {
        if (parts.length == 0)
            throw new IllegalArgumentException("Must specify at least one part");

        _readLock.lock();
        try {
            for (DownloadPart part : parts) {
                // Example: flags 3 pass DOWNLOAD_INITIATED (3&1=1) and PRE_DOWNLOADED_ASSETS
                // (3&3=3) but fail ALL_ASSETS (3&7=3, not 7). NOTHING needs flags of exactly 0,
                // since its mask of 0 would match any value. Flags 8 fail every asset part.
                if (part == DownloadPart.NOTHING ? _downloadFlags != 0 : (_downloadFlags & part.mask) != part.mask)
                    return false;
            }
            return true;
        } finally {
            _readLock.unlock();
        }
    }

    public void setDownloaded(ModificationKey key, Object caller, DownloadPart part) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        int oldValue;
        _writeLock.lock();
        try {
            oldValue = _downloadFlags;
            // Overwrites instead of adding bits, so setting a lower part goes back; for example, 7
            // becomes 0 with NOTHING.
            _downloadFlags = part.mask;
            if (oldValue != part.mask)
                _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        if (oldValue != part.mask)
            _changedSignal.dispatch(PropertyChange.createList(this, "downloadFlags", oldValue, part.mask, caller));
    }

    /**
     * True when all the article's files are downloaded and, if asked, all its shared resources too.
     */
    public boolean isInstalled(boolean includeSharedResources) {
        // Checked first, so the shared-resource query runs only for a fully downloaded article.
        if (!isDownloaded(DownloadPart.ALL_ASSETS))
            return false;

        if (includeSharedResources) {
            for (ArticleSharedResource articleSharedResource : getArticleSharedResources()) {
                // One shared resource that is not fully downloaded makes the article not
                // installed; an article with no joins counts as installed.
                if (!articleSharedResource.getSharedResource().isDownloaded(SharedResource.DownloadPart.ALL_ASSETS))
                    return false;
            }
        }
        return true;
    }

    @Override
    public String getLocalStorageId() {
        synchronized (_rootLock) {
            // A row loaded without an id gets one here and is marked unpersisted, so the new id is
            // stored with it.
            if (_localStorageId == null) {
                _localStorageId = UUID.randomUUID().toString();
                _persisted.set(false);
            }
            return _localStorageId;
        }
    }

    /**
     * The download folder, in the external cache dir (or the internal one without external storage).
     */
    public File getTempRoot() {
        synchronized (_rootLock) {
            if (_tempRoot == null) {
                // getExternalCacheDir returns null when external storage is unavailable, which is
                // why the internal cache dir is the fallback.
                File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                // The folder is the cache dir plus the storage id; only the path is built, and
                // nothing is created on disk.
                _tempRoot = new File(cacheDir != null ? cacheDir : MainApplication.getAppContext().getCacheDir(), getLocalStorageId());
                _persisted.set(false);
            }
            return _tempRoot;
        }
    }

    /**
     * The folder of the installed files, in the external files dir.
     */
    public File getRoot() {
        synchronized (_rootLock) {
            if (_root == null) {
                // Only the path is built here; a sideloaded article never reaches this branch
                // because its root is already set.
                _root = new File(MainApplication.getAppContext().getExternalFilesDir(null), getLocalStorageId());
                _persisted.set(false);
            }
            return _root;
        }
    }

    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void setLastAccessedTime(ModificationKey key, long time) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        _writeLock.lock();
        try {
            // An unchanged time does not mark the entity unpersisted.
            if (_lastAccessedTime != time) {
                _lastAccessedTime = time;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // Lets the base class turn delivery JSON into an article descriptor.
        return _entityParser.parseArticle(json);
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        // This hook and getDatabaseLock give the base class this table's DAO and lock for its
        // shared persistence code.
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }
}
