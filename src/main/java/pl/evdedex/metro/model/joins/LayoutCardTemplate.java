/*
 * ORMLite join row linking one Layout to one CardTemplate. Rows read from the database hold only
 * id shells for both ends, and getLayout and getCardTemplate each replace their shell with a full
 * query on first use. postConstruct subscribes to the card template's change signal so that a
 * width or height change invalidates the layout. persist writes the row only when it can claim the
 * _persisted flag and _unpersisted is clear.
 */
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
import pl.evdedex.metro.model.CardTemplate;
import pl.evdedex.metro.model.Layout;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.persistence.Persistent;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;

@DatabaseTable
public class LayoutCardTemplate implements Persistent
{
	@Inject
	static PersistenceManager _persistenceManager;

	static Dao<LayoutCardTemplate, Integer> _dao = null;
	public static final Object DATABASE_LOCK = new Object();
	public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException
	{
		// Built on first call from the statically injected _persistenceManager, so static
		// injection must have run before; later calls reuse the cached DAO.
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
		}
		return _dao;
	}

	@DatabaseField(generatedId = true)
	private int _id;

	private boolean _hasPostConstructed = false;

	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	/**
	 * Prevents glitchy database calls.  Assume fresh content if _dao has not been informed of the current content
	 */
	private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
	private AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
	/**
	 * persist writes only when it can flip this from false to true.
	 */
	private AtomicBoolean _persisted = new AtomicBoolean(false);
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);


	/**
	 * Both foreign columns share one index and form a unique combination, so a Layout/CardTemplate
	 * pair has at most one row.
	 */
	@DatabaseField(columnName = "layoutId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
	private Layout _layout;

	@DatabaseField(columnName = "cardTemplateId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
	private CardTemplate _cardTemplate;

	/**
	 * Instances built here come from a database read, so they start persisted, with both
	 * references unloaded.
	 */
	LayoutCardTemplate()
	{
		// ORMLite nonsense
		_persisted.set(true);
	}

	/**
	 * A new join holds full objects, so no lazy query is needed; _persisted stays false until
	 * persist runs.
	 */
	public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate)
	{
		_layout = layout;
		_cardTemplate = cardTemplate;
		_hasLoadedLayout.set(true);
		_hasLoadedCardTemplate.set(true);
	}

	public Layout getLayout()
	{
		// After a database load the foreign field holds only an id shell. The flag is set only
		// after a successful load, so a failed query is retried on the next call.
		if (!_hasLoadedLayout.get() && _layout != null)
		{
			_writeLock.lock();
			try
			{
				synchronized (Layout.DATABASE_LOCK)
				{
					try
					{
						// Rechecked under the lock because another thread may have finished the
						// load while this one waited.
						if (!_hasLoadedLayout.get() && _layout != null)
						{
							_layout = Layout.getDao().queryForId(_layout.getId());
							_hasLoadedLayout.set(true);
						}
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
					}
				}
			} finally
			{
				_writeLock.unlock();
			}
		}
		_readLock.lock();
		try
		{
			return _layout;
		} finally
		{
			_readLock.unlock();
		}
	}

	public CardTemplate getCardTemplate()
	{
		synchronized (_hasLoadedCardTemplate)
		{
			// getAndSet lets only one caller claim the load; with a null reference the flag stays
			// set and nothing is queried.
			if (!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null)
			{
				synchronized (CardTemplate.DATABASE_LOCK)
				{
					try
					{
						_cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
						// Clearing the flag makes the next call retry the query.
						_hasLoadedCardTemplate.set(false);
					}
				}
			}
		}
		_readLock.lock();
		try
		{
			return _cardTemplate;
		} finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}

	@Override
	public void postConstruct()
	{
		_hasPostConstructed = true;
		// Goes through getCardTemplate, so a shell card template is loaded from the database here.
		getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
	}

	private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler =
	        new Signal.Handler<List<PropertyChange<CardTemplate>>>()
			{
				@Override
				public void onDispatch(List<PropertyChange<CardTemplate>> data)
				{
					for (PropertyChange<CardTemplate> change : data)
					{
						// Each width or height entry calls invalidate, so a list holding both
						// changes invalidates the layout twice.
						if (change.getPropertyName().equals("width") ||
						        change.getPropertyName().equals("height"))
						{
							getLayout().invalidate();
						}
					}
				}
			};

	public void persist() throws SQLException
	{
		_readLock.lock();
		try
		{
			if (!_persisted.getAndSet(true))
			{
				// When _unpersisted is set, the write is skipped but _persisted stays true, so
				// later calls also do nothing.
				if (!_unpersisted.get())
				{
					synchronized (DATABASE_LOCK)
					{
						try
						{
							getDao().createOrUpdate(this);
						}
						catch (SQLException e)
						{
							// Reset so that a retry after the rethrown exception writes again.
							_persisted.set(false);
							throw e;
						}
					}
				}
			}
		} finally
		{
			_readLock.unlock();
		}
	}
}
