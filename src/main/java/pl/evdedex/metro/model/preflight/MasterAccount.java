/*
 * Stores a previewer's master account as an ORMLite row keyed by the account id, with its
 * permissions and publications kept as serialized lists and ordered by title. The two flags track
 * the row's state: persist writes only when the row is dirty and has not been deleted, and
 * unpersist deletes the row once and also marks it clean. backgroundPersist runs persist on the
 * injected executor and only logs failures.
 */
package pl.evdedex.metro.model.preflight;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.persistence.Persistent;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * A master account the previewer belongs to: the previewer's permissions on the account and the
 * account's publications. Ordered by title.
 */
@DatabaseTable
public class MasterAccount implements Persistent, Comparable<MasterAccount> {
    @Inject static PersistenceManager _persistenceManager;

    static Dao<MasterAccount, String> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<MasterAccount, String> getDao() throws SQLException {
        if (_dao == null) _dao = _persistenceManager.createDao(MasterAccount.class, String.class);
        return _dao;
    }

    /**
     * Instance injection; it must be done before backgroundPersist is called.
     */
    @Inject BackgroundExecutor _executor;

    /**
     * The account id is the primary key, so createOrUpdate replaces any row that has the same id.
     */
    @DatabaseField(columnName = "id", id = true) private String _id;
    @DatabaseField(columnName = "title") private String _title;
    /**
     * Each list is stored whole. Changing a list in place does not clear _persisted, so persist
     * does not write that change.
     */
    @DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE) private ArrayList<String> _permissions;
    @DatabaseField(columnName = "publications", dataType = DataType.SERIALIZABLE) private ArrayList<PreflightPublication> _publications;

    private boolean _hasPostConstructed = false;
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Set once the row is deleted; after that, persist never writes again.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * ORMLite builds rows through this constructor; they start as persisted.
     */
    MasterAccount() {
        _persisted.set(true);
    }

    public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications) {
        _id = id;
        _title = title;
        // Null lists become empty ones, so accounts built here never return null from
        // getPermissions or getPublications.
        _permissions = permissions != null ? permissions : new ArrayList<String>();
        _publications = publications != null ? publications : new ArrayList<PreflightPublication>();
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
    }

    public String getTitle() {
        return _title;
    }

    public List<String> getPermissions() {
        return _permissions;
    }

    /**
     * The account's publications; the list itself, which callers may sort and filter.
     */
    public List<PreflightPublication> getPublications() {
        return _publications;
    }

    /**
     * Writes the row once; a row that was unpersisted is not written again.
     */
    public void persist() throws SQLException {
        // After unpersist, both flags are true, so this check fails and a late persist does not
        // bring back a deleted row.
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
    }

    public void backgroundPersist() {
        // Runs on the executor thread, so the caller returns at once and never sees an
        // SQLException.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist master account %s", _id);
                }
            }
        });
    }

    public void unpersist() throws SQLException {
        // getAndSet makes sure only one delete runs; a failed delete resets the flag so unpersist
        // can be tried again.
        if (!_unpersisted.getAndSet(true)) {
            synchronized (DATABASE_LOCK) {
                try {
                    getDao().delete(this);
                } catch (SQLException e) {
                    _unpersisted.set(false);
                    throw e;
                }
            }
            // Also marks the row as clean, so persist's getAndSet finds nothing to write.
            _persisted.set(true);
        }
    }

    @Override
    public int compareTo(MasterAccount other) {
        // A null title compares as the empty string and sorts first. Case is ignored, so "alpha"
        // sorts before "Beta".
        return String.CASE_INSENSITIVE_ORDER.compare(_title == null ? "" : _title, other._title == null ? "" : other._title);
    }
}
