package pl.evdedex.metro.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.model.vo.LinkDescriptor;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationOwner;
import pl.evdedex.metro.operation.OperationOwnerDelegate;
import pl.evdedex.metro.operation.refresh.EntityRefreshOperation;
import pl.evdedex.metro.persistence.Persistent;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.ModificationKey;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * A versioned entity of the delivery service. Its id is the href of this version (selfHref); its
 * entityId names the entity across versions. A shell is an entity known only by reference, not yet
 * downloaded. Scalar state is guarded by the read/write locks; changes are dispatched on the changed
 * signal and mark the row for persisting. Only an operation's key may modify it.
 * <p>
 * A plain Entity is what ORMLite builds for a foreign Entity field: a shell holding only the id.
 */
public class Entity<T extends Entity> implements OperationOwner, Persistent {
    private static final String[] TYPES = {"Publication", "Collection", "Article", "Banner", "Layout", "CardTemplate", "SharedResource"};

    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;

    @DatabaseField(columnName = "id", id = true) private String _id;
    @DatabaseField(columnName = "entityId") private String _entityId;
    @DatabaseField(columnName = "name") private String _name;
    @DatabaseField(columnName = "version") private String _version;
    @DatabaseField(columnName = "published") private Date _published;
    @DatabaseField(columnName = "isShell") private boolean _isShell;
    @DatabaseField(columnName = "isSideloaded") private boolean _isSideloaded;
    @DatabaseField(columnName = "latestVersionHref") private String _latestVersionHref;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * False while the object holds changes the database does not have.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final Object _refreshLock = new Object();
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    private boolean _hasPostConstructed = false;
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    private final Map<String, Operation<?>> _currentOperations = new HashMap<String, Operation<?>>();

    /**
     * Rows loaded from the database start as persisted.
     */
    Entity() {
        _persisted.set(true);
    }

    protected Entity(EntityDescriptor desc) {
        _id = desc.selfHref;
        _entityId = desc.entityId;
        _name = desc.name;
        _version = desc.version;
        _published = desc.published;
        _isShell = desc.isShell;
        _isSideloaded = desc.isSideloaded;
        _latestVersionHref = getLatestVersionHref(desc.links);
    }

    /**
     * The latestVersion link, or else the self link, which also answers with the latest version.
     */
    private static String getLatestVersionHref(Map<String, LinkDescriptor> links) {
        LinkDescriptor link = links == null ? null : links.containsKey("latestVersion") ? links.get("latestVersion") : links.get("self");
        return link == null ? null : link.href;
    }

    /**
     * Loads an entity by its id from the table of the type (a model class name, see getType). A
     * null type, as a shell of unknown type has, looks in every entity table.
     */
    public static Entity<?> queryForId(String id, String type) throws SQLException {
        if (type == null) {
            for (String t : TYPES) {
                Entity<?> entity = queryForId(id, t);
                if (entity != null) return entity;
            }
            return null;
        }
        switch (type) {
            case "Publication": synchronized (Publication.DATABASE_LOCK) { return Publication.getDao().queryForId(id); }
            case "Collection": synchronized (Collection.DATABASE_LOCK) { return Collection.getDao().queryForId(id); }
            case "Article": synchronized (Article.DATABASE_LOCK) { return Article.getDao().queryForId(id); }
            case "Banner": synchronized (Banner.DATABASE_LOCK) { return Banner.getDao().queryForId(id); }
            case "Layout": synchronized (Layout.DATABASE_LOCK) { return Layout.getDao().queryForId(id); }
            case "CardTemplate": synchronized (CardTemplate.DATABASE_LOCK) { return CardTemplate.getDao().queryForId(id); }
            case "SharedResource": synchronized (SharedResource.DATABASE_LOCK) { return SharedResource.getDao().queryForId(id); }
            default: throw new IllegalArgumentException("Unknown entity type " + type);
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
    }

    /**
     * The model class name of the entity, or null for a shell of unknown type.
     */
    public String getType() {
        return null;
    }

    public String getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    public String getEntityId() {
        _readLock.lock();
        try {
            return _entityId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The publication time of this version; the epoch when unknown, as for shells.
     */
    public Date getPublished() {
        _readLock.lock();
        try {
            return _published != null ? _published : new Date(0);
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isShell() {
        _readLock.lock();
        try {
            return _isShell;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSideloaded() {
        _readLock.lock();
        try {
            return _isSideloaded;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLatestVersionHref() {
        _readLock.lock();
        try {
            return _latestVersionHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True when the descriptor describes this same version of this entity under another href.
     */
    public boolean isSimilar(EntityDescriptor desc) {
        _readLock.lock();
        try {
            return _entityId != null && _entityId.equals(desc.entityId) && _version != null && _version.equals(desc.version);
        } finally {
            _readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Applies the descriptor's version data. A shell becomes complete with a descriptor that is not
     * a shell; a complete entity never goes back to being a shell.
     */
    @SuppressWarnings("unchecked")
    public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            if (desc.name != null && !desc.name.equals(_name)) {
                changes.add(new PropertyChange<T>((T) this, "name", _name, desc.name, caller));
                _name = desc.name;
            }
            if (desc.version != null && !desc.version.equals(_version)) {
                changes.add(new PropertyChange<T>((T) this, "version", _version, desc.version, caller));
                _version = desc.version;
            }
            if (desc.published != null && !desc.published.equals(_published)) {
                changes.add(new PropertyChange<T>((T) this, "published", _published, desc.published, caller));
                _published = desc.published;
            }
            if (_isShell && !desc.isShell) {
                changes.add(new PropertyChange<T>((T) this, "isShell", true, false, caller));
                _isShell = false;
            }
            String latestVersionHref = getLatestVersionHref(desc.links);
            if (latestVersionHref != null && !latestVersionHref.equals(_latestVersionHref)) {
                changes.add(new PropertyChange<T>((T) this, "latestVersionHref", _latestVersionHref, latestVersionHref, caller));
                _latestVersionHref = latestVersionHref;
            }
            if (!changes.isEmpty())
                _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        if (!changes.isEmpty() && !suppressChangeSignal)
            _changedSignal.dispatch(changes);
        return changes;
    }

    /**
     * Returns the running refresh, or creates and starts one.
     */
    public EntityRefreshOperation refresh() {
        synchronized (_refreshLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            if (op instanceof EntityRefreshOperation)
                return (EntityRefreshOperation) op;

            EntityRefreshOperation operation = createRefreshOperation();
            try {
                operation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return operation;
        }
    }

    protected EntityRefreshOperation createRefreshOperation() {
        return _operationFactory.createEntityRefreshOperation(this);
    }

    /**
     * Parses a delivery service document of this entity's type; null where the type has none.
     */
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return null;
    }

    /**
     * Writes the entity when it holds unsaved changes.
     */
    @SuppressWarnings("unchecked")
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            if (!_persisted.getAndSet(true)) {
                try {
                    synchronized (getDatabaseLock()) {
                        getInternalDao().createOrUpdate((T) this);
                    }
                } catch (SQLException | RuntimeException e) {
                    _persisted.set(false);
                    throw e;
                }
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void backgroundPersist() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist %s", Entity.this);
                }
            }
        });
    }

    protected Dao<T, String> getInternalDao() throws SQLException {
        return null;
    }

    protected Object getDatabaseLock() {
        return null;
    }

    /**
     * The operations registered on this entity that have not completed yet.
     */
    public Map<String, Operation<?>> getCurrentOperations() {
        synchronized (_currentOperations) {
            return new HashMap<String, Operation<?>>(_currentOperations);
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _writeLock.lock();
        try {
            _operationOwnerDelegate.registerOperation(operation);
        } finally {
            _writeLock.unlock();
        }
        synchronized (_currentOperations) {
            _currentOperations.put(operationKey(operation), operation);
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
        synchronized (_currentOperations) {
            _currentOperations.remove(operationKey(operation));
        }
    }

    private static String operationKey(Operation<?> operation) {
        return operation.getClass().getName() + "@" + System.identityHashCode(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    /**
     * Entities are the same entity version when their ids are equal.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof Entity && getId() != null && getId().equals(((Entity<?>) other).getId()));
    }

    @Override
    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + getId();
    }
}
