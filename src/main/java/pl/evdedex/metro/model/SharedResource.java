/*
 * Stores a shared resource as an ORMLite row keyed by its entity id, with a local storage id and
 * two folders that are filled in when first read, a download state and a last-access time. The
 * storage id and folder getters fill missing values under _rootLock and clear _persisted, so the
 * next persist writes them. The download state and access time use the read and write locks
 * inherited from Entity, and their setters throw unless validateKey accepts the caller's key. The
 * parsed manifest lives only in memory.
 */
package pl.evdedex.metro.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.UUID;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.model.vo.ManifestJsonDescriptor;
import pl.evdedex.metro.model.vo.SharedResourceDescriptor;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.utils.ModificationKey;

/**
 * Files that several articles share, downloaded once into the shared resource's own folder.
 */
@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable {
    /**
     * The download state stored in the downloadFlags column: one of these values at a time.
     */
    public enum DownloadPart {
        /**
         * The masks are zero and distinct powers of two, but isDownloaded and setDownloaded
         * compare and store whole values, so a combined value such as 3 would make isDownloaded
         * false for every part.
         */
        NOTHING(0), DOWNLOAD_INITIATED(1), ALL_ASSETS(2), PURGE_IN_PROGRESS(4);

        public final int mask;

        DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    /**
     * Created on the first getDao call and shared by all instances of the class.
     */
    static Dao<SharedResource, String> _dao = null;
    /**
     * Handed to Entity through getDatabaseLock, so that every database access for this table uses
     * one monitor.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Static injection must happen before the first getDao call, or getDao throws a
     * NullPointerException.
     */
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Serialized File objects that stay null until getTempRoot or getRoot first computes them.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE) private File _tempRoot;
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE) private File _root;
    @DatabaseField(columnName = "localStorageId") private String _localStorageId;
    @DatabaseField(columnName = "lastAccessedTime") private long _lastAccessedTime;
    @DatabaseField(columnName = "downloadFlags") private int _downloadFlags;

    /**
     * Guards only the lazy fill of _localStorageId, _tempRoot and _root, and is separate from the
     * entity's read and write locks.
     */
    private final Object _rootLock = new Object();
    /**
     * Volatile, so a manifest set on one thread is visible to readers on other threads. It is not
     * a database field, so a reloaded resource starts with null.
     */
    private volatile ManifestJsonDescriptor _manifestJson = null;

    public static Dao<SharedResource, String> getDao() throws SQLException {
        if (_dao == null) _dao = _persistenceManager.createDao(SharedResource.class, String.class);
        return _dao;
    }

    /**
     * Used by ORMLite to build loaded rows; the fields are then filled from the columns.
     */
    SharedResource() {
    }

    public SharedResource(SharedResourceDescriptor desc) {
        super(desc);
        // A fresh UUID per resource keeps the folders of different resources apart, because both
        // folder getters name the folder after this id.
        _localStorageId = UUID.randomUUID().toString();
        _downloadFlags = DownloadPart.NOTHING.mask;
    }

    @Override
    public String getType() {
        return "SharedResource";
    }

    @Override
    public String getLocalStorageId() {
        // getTempRoot and getRoot call this while already holding _rootLock, which works because
        // Java monitors are reentrant.
        synchronized (_rootLock) {
            if (_localStorageId == null) {
                _localStorageId = UUID.randomUUID().toString();
                // Marks the row as changed so the new id is saved on the next persist; otherwise a
                // later load would create another id and point at other folders.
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
                File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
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
                _root = new File(MainApplication.getAppContext().getExternalFilesDir(null), getLocalStorageId());
                _persisted.set(false);
            }
            return _root;
        }
    }

    /**
     * The parsed manifest.json of the shared resource (its files); kept in memory only.
     */
    public ManifestJsonDescriptor getManifestJson() {
        return _manifestJson;
    }

    public void setManifestJson(ManifestJsonDescriptor manifestJson) {
        _manifestJson = manifestJson;
    }

    public boolean isDownloaded(DownloadPart part) {
        _readLock.lock();
        try {
            // Equality and not a bit test: with ALL_ASSETS (2) stored,
            // isDownloaded(DOWNLOAD_INITIATED) returns false.
            return _downloadFlags == part.mask;
        } finally {
            _readLock.unlock();
        }
    }

    public void setDownloaded(ModificationKey key, DownloadPart part) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        _writeLock.lock();
        try {
            // Writes only when the value changes, so setting the same state does not mark the row
            // dirty or cause an extra database write.
            if (_downloadFlags != part.mask) {
                _downloadFlags = part.mask;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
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
            // Same rule: an unchanged time leaves _persisted alone.
            if (_lastAccessedTime != time) {
                _lastAccessedTime = time;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    protected Dao<SharedResource, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }
}
