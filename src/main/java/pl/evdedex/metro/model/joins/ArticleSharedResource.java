/*
 * Stores the link between an article and a shared resource as an ORMLite row that is unique per
 * pair, along with the article's manifest entry for that resource. Rows built in code hold the
 * full SharedResource. Loaded rows hold only its id, and getSharedResource replaces it with the
 * queried object once. persist writes the row once under DATABASE_LOCK and resets its flag on
 * failure. Operation tracking and key checks are passed to an OperationOwnerDelegate.
 */
package pl.evdedex.metro.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.model.vo.Resource;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationOwner;
import pl.evdedex.metro.operation.OperationOwnerDelegate;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.persistence.Persistent;
import pl.evdedex.metro.utils.ModificationKey;

/**
 * Join row linking an article to a shared resource it uses, with the resource entry of the
 * article's manifest.json.
 */
@DatabaseTable
public class ArticleSharedResource implements OperationOwner, Persistent {
    /**
     * Must be injected before getDao is first called.
     */
    @Inject static PersistenceManager _persistenceManager;

    static Dao<ArticleSharedResource, Integer> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException {
        if (_dao == null) _dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
        return _dao;
    }

    @DatabaseField(generatedId = true) private int _id;
    /**
     * Together with sharedResourceId this forms a unique combination, so there is at most one row
     * per pair of article and shared resource.
     */
    @DatabaseField(columnName = "articleId", foreign = true, uniqueCombo = true) private Article _article;
    @DatabaseField(columnName = "sharedResourceId", foreign = true, uniqueCombo = true) private SharedResource _sharedResource;
    /**
     * The manifest entry is stored whole as a serialized Resource.
     */
    @DatabaseField(columnName = "resource", dataType = DataType.SERIALIZABLE) private Resource _resource;

    private boolean _hasPostConstructed = false;
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    /**
     * False for loaded rows, because the ORMLite foreign field then holds an object with only its
     * id set.
     */
    private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);
    /**
     * Loaded rows start clean. New rows start dirty, so their first persist creates them.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * ORMLite builds rows through this constructor. The shared resource holds only its id until
     * getSharedResource loads it.
     */
    ArticleSharedResource() {
        _persisted.set(true);
    }

    public ArticleSharedResource(Article article, Resource resource, SharedResource sharedResource) {
        _article = article;
        _resource = resource;
        _sharedResource = sharedResource;
        // The caller supplies the full SharedResource, so no lookup is ever needed for this row.
        _hasLoadedSharedResource.set(true);
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
    }

    public SharedResource getSharedResource() {
        // Locking on the flag lets one thread run the query while others wait and then get the
        // loaded object.
        synchronized (_hasLoadedSharedResource) {
            // The flag is set before the query. With a null shared resource nothing is loaded, and
            // the flag stays true, so later calls return null without retrying.
            if (!_hasLoadedSharedResource.getAndSet(true) && _sharedResource != null) {
                synchronized (SharedResource.DATABASE_LOCK) {
                    try {
                        // If no row has this id, queryForId returns null, and this getter returns
                        // null from then on.
                        _sharedResource = SharedResource.getDao().queryForId(_sharedResource.getId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load SharedResource from Database");
                        // Resets the flag so the next call retries; until then, callers get the
                        // object that holds only the id.
                        _hasLoadedSharedResource.set(false);
                    }
                }
            }
            return _sharedResource;
        }
    }

    public Article getArticle() {
        return _article;
    }

    public Resource getResource() {
        return _resource;
    }

    public void persist() throws SQLException {
        // Same pattern as Tile: getAndSet claims the write, and a failed write resets the flag
        // before rethrowing.
        if (!_persisted.getAndSet(true)) {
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

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
}
