package pl.evdedex.metro.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Entity;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationOwner;
import pl.evdedex.metro.operation.OperationOwnerDelegate;
import pl.evdedex.metro.operation.update.EntityUpdateCheckOperation;
import pl.evdedex.metro.persistence.ModelObjectCache;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.persistence.Persistent;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.ModificationKey;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * Row keyed by entity id that holds two foreign versions: current, the one in use, and latest, the
 * newest known. latest may run ahead until update() promotes it.
 */
@DatabaseTable
public class UnversionedReference<T extends Entity> implements OperationOwner, Persistent
{
	@Inject
	static PersistenceManager _persistenceManager;

	static Dao<UnversionedReference, String> _dao = null;
	public static final Object DATABASE_LOCK = new Object();
	public static Dao<UnversionedReference, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(UnversionedReference.class);
		}
		return _dao;
	}

	protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;

	private boolean _hasPostConstructed = false;

	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	/**
	 * Prevents glitchy database calls.  Assume fresh content if _dao has not been informed of the current content
	 */
	private final AtomicBoolean _hasLoadedCurrent = new AtomicBoolean(false);
	private final AtomicBoolean _hasLoadedLatest = new AtomicBoolean(false);
	private final AtomicBoolean _persisted = new AtomicBoolean(false);
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	@DatabaseField(columnName = "entityId", id = true)
	protected String _id;

	@DatabaseField(columnName = "currentVersion", foreign = true)
	private T _currentVersion;

	@DatabaseField(columnName = "latestVersion", foreign = true)
	private T _latestVersion;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	OperationFactory _operationFactory;

	@Inject
	SignalFactory _signalFactory;

	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	protected final Object _updateCheckLock = new Object();

	/**
	 * ORMLite constructor. Loaded rows count as persisted, and their version fields hold id shells
	 * until each getter first runs.
	 */
	UnversionedReference()
	{
		// ORMLite nonsense
		_persisted.set(true);
	}

	/**
	 * Both versions start out equal, so canUpdate() is false until setLatest() stores a different
	 * version.
	 */
	public UnversionedReference(String entityId, T currentVersion)
	{
		_id = entityId;
		_currentVersion = currentVersion;
		_latestVersion = currentVersion;
		_hasLoadedCurrent.set(true);
		_hasLoadedLatest.set(true);
	}

	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}

	/**
	 * @return EntityId of Current and Latest Versions of this Reference
	 */
	public String getEntityId()
	{
		_readLock.lock();
		try
		{
			return _id;
		} finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * @return Current known version of the referenced object.  Will lazy load from Database.
	 */
	public T getCurrent()
	{
		// Synchronising on the flag makes concurrent callers wait for the single load. A failed
		// load clears the flag, so a later call tries again.
		synchronized (_hasLoadedCurrent)
		{
			if (!_hasLoadedCurrent.getAndSet(true) && _currentVersion != null)
			{
				try
				{
					_currentVersion = (T) Entity.queryForId(_currentVersion.getId(), _currentVersion.getType());
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the current version from Database");
					_hasLoadedCurrent.set(false);
				}
			}
		}
		_readLock.lock();
		try
		{
			return _currentVersion;
		} finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * @return Most recent known version.  Can be a shell.  Will lazy load from Database.
	 */
	public T getLatest()
	{
		synchronized (_hasLoadedLatest)
		{
			if (!_hasLoadedLatest.getAndSet(true) && _latestVersion != null)
			{
				try
				{
					_latestVersion = (T) Entity.queryForId(_latestVersion.getId(), _latestVersion.getType());
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest version from Database");
					_hasLoadedLatest.set(false);
				}
			}
		}
		_readLock.lock();
		try
		{
			return _latestVersion;
		} finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * @return Signal dispatching the list of changed properties
	 */
	public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal()
	{
		return _changedSignal;
	}

	/**
	 * @return true if Latest is distinct from Current, false if they are the same
	 */
	public boolean canUpdate()
	{
		// Throws NullPointerException if the current version is null. Compares the two versions
		// with T's equals().
		return !getCurrent().equals(getLatest());
	}

	/**
	 * Performs a modification of the current version to be that of the latest version
	 * Changes will be persisted to Database and a signal dispatched notifying listeners
	 */
	public void update(boolean userAcknowledged)
	{
		// Without user acknowledgement, a Collection is promoted only when its pin state is NONE.
		// Other entity types always proceed.
		if (userAcknowledged || !(getCurrent() instanceof Collection) || ((Collection)getCurrent()).isPinStateSet(Collection.PinState.NONE))
		{
			_writeLock.lock();
			try
			{
				// getCurrent() and getLatest() take the read lock, which the thread holding the
				// write lock may reacquire.
				if (canUpdate())
				{
					T oldValue = _currentVersion;
					_currentVersion = _latestVersion;
					// Clearing the flag lets the queued persist() write the new state. persist()
					// needs the read lock, so it waits until this write lock is released.
					// Listeners run while the lock is held.
					_persisted.set(false);
					_changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldValue, _currentVersion));
					backgroundPersist();
				}
			} finally
			{
				_writeLock.unlock();
			}
		}
	}

	/**
	 * Updates the Latest version of the content.
	 *
	 * @param latest newer or different version of the content
	 */
	public void setLatest(T latest)
	{
		_writeLock.lock();
		try
		{
			// Accepts only a version that differs and whose published time is not earlier. Equal
			// times still replace. latest must be non-null.
			if(!latest.equals(getLatest()) && latest.getPublished().getTime() >= getLatest().getPublished().getTime())
			{
				T oldValue = getLatest();
				_latestVersion = latest;
				_persisted.set(false);

				//initial set
				if(!getLatest().isShell() && getCurrent().isShell())
				{
					T oldCurrent = _currentVersion;
					_currentVersion = _latestVersion;
					_persisted.set(false);
					_changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldCurrent, _currentVersion));
				}
				else
				{
					_changedSignal.dispatch(PropertyChange.createList(this, "latestVersion", oldValue, _latestVersion));
				}
				backgroundPersist();
			}
		} finally
		{
			_writeLock.unlock();
		}
	}

	public EntityUpdateCheckOperation checkForUpdate()
	{
		return checkForUpdate(false);
	}
	/**
	 * Launches the correct type of UpdateCheck based on Current class
	 *
	 * @return an existing or new Update Operation
	 */
	public EntityUpdateCheckOperation checkForUpdate(boolean isTopLevelCollection)
	{
		Operation op;
		// Prevents two callers from starting two checks. A running EntityUpdateCheckOperation is
		// returned instead.
		synchronized (_updateCheckLock)
		{
			if ((op = getCurrentStateChangingOperation()) instanceof EntityUpdateCheckOperation)
			{
				return (EntityUpdateCheckOperation) (op);
			}
			else
			{
				// The class of the current version picks the factory method. The casts rely on T
				// matching that class.
				if(getCurrent() instanceof Publication)
				{
					op =_operationFactory.createPublicationUpdateCheckOperation((UnversionedReference<Publication>) this);
				}
				else if (getCurrent() instanceof Collection)
				{
					op =_operationFactory.createCollectionUpdateCheckOperation((UnversionedReference<Collection>)this, isTopLevelCollection);
				}
				else
				{
					op =_operationFactory.createEntityUpdateCheckOperation(this);
				}
				try
				{
					op.start(_executor);
				}
				catch (Operation.DoubleStartException e)
				{
					// The operation is still returned after this is logged.
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
			}
		}
		return (EntityUpdateCheckOperation)op;
	}


	@Override
	public void postConstruct()
	{
		_hasPostConstructed = true;
		// update() and setLatest() dispatch on this signal, so they must not run before
		// postConstruct().
		_changedSignal = _signalFactory.createSignal();
		// Registers this instance in the DAO object cache under its entity id. This requires the
		// cache to be a ModelObjectCache.
		try
		{
			((ModelObjectCache) UnversionedReference.getDao().getObjectCache()).silentPut(UnversionedReference.class, getEntityId(), this);
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an UnversionedReference to the ModelObjectCache");
		}
		// For rows loaded from the database _persisted is already true, so nothing is written. New
		// instances get their first write here.
		backgroundPersist();
	}

	public void persist() throws SQLException
	{
		_readLock.lock();
		try
		{
			// At most one write per reset of _persisted. When _unpersisted is set, the write is
			// skipped but the flag is still consumed.
			if (!_persisted.getAndSet(true))
			{
				if (!_unpersisted.get())
				{
					synchronized (DATABASE_LOCK)
					{
						getDao().createOrUpdate(this);
					}
				}
			}
		} finally
		{
			_readLock.unlock();
		}
	}

	public void backgroundPersist()
	{
		// Runs on the injected executor. A failure is logged and _persisted is cleared so a later
		// persist() writes the change again.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					persist();
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", UnversionedReference.this);
					_persisted.set(false);
				}
			}
		});
	}

	@Override
	public Operation<?> getCurrentStateChangingOperation()
	{
		// Operation tracking is delegated. The delegate is constructed with null.
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> operation)
	{
		_operationOwnerDelegate.registerOperation(operation);
	}

	@Override
	public void operationComplete(Operation<?> operation)
	{
		_operationOwnerDelegate.operationComplete(operation);
	}

	@Override
	public boolean validateKey(ModificationKey key)
	{
		return _operationOwnerDelegate.validateKey(key);
	}
}
