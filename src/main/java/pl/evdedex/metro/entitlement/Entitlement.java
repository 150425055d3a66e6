package pl.evdedex.metro.entitlement;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.persistence.Persistent;

/**
 * An entitlement to one product, as the entitlement service granted it, stored by product id. An
 * instance built without a descriptor is a "non-entitlement" marker: the product was checked and
 * is not entitled. Markers are kept in memory only.
 */
@DatabaseTable
public class Entitlement implements Persistent
{
	@Inject
	static PersistenceManager _persistenceManager;

	static Dao<Entitlement, String> _dao = null;
	public static final Object DATABASE_LOCK = new Object();
	public static Dao<Entitlement, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Entitlement.class, String.class);
		}
		return _dao;
	}

	@DatabaseField(id = true, columnName = "productId")
	private String _productId;

	/**
	 * The sources joined with commas, e.g. "receipt,integrator".
	 */
	@DatabaseField(columnName = "sources")
	private String _sources;

	@DatabaseField(columnName = "expirationDate")
	private long _expirationDate;

	@DatabaseField(columnName = "signature")
	private String _signature;

	@DatabaseField(columnName = "signingKeyId")
	private String _signingKeyId;

	@DatabaseField(columnName = "accessTicket")
	private String _accessTicket;

	private boolean _hasPostConstructed = false;

	/**
	 * ORMLite builds rows through this constructor.
	 */
	Entitlement()
	{
	}

	/**
	 * @param descriptor The entitlement from the service, or null for a non-entitlement marker.
	 */
	public Entitlement(EntitlementDescriptor descriptor)
	{
		if (descriptor != null)
		{
			_productId = descriptor.productId;
			_sources = Joiner.on(',').skipNulls().join(descriptor.sources);
			_expirationDate = descriptor.expirationDate;
			_signature = descriptor.signature;
			_signingKeyId = descriptor.signingKeyId;
			_accessTicket = descriptor.accessTicket;
		}
	}

	public boolean isEntitlement()
	{
		return _productId != null;
	}

	public String getProductId()
	{
		return _productId;
	}

	/**
	 * @return A new list on every call; changes reach the entitlement only through setSources.
	 */
	public List<String> getSources()
	{
		return _sources == null || _sources.isEmpty() ? new ArrayList<String>() : Lists.newArrayList(Splitter.on(',').split(_sources));
	}

	public void setSources(List<String> sources)
	{
		_sources = Joiner.on(',').skipNulls().join(sources);
	}

	/**
	 * A marker grants nothing and counts as expired, so a real entitlement for another of the
	 * products comes first; an entitlement without an expiration date never expires.
	 */
	public boolean isExpired()
	{
		return !isEntitlement() || (_expirationDate != 0 && _expirationDate < System.currentTimeMillis());
	}

	public String getSignature()
	{
		return _signature;
	}

	public String getSigningKeyId()
	{
		return _signingKeyId;
	}

	public String getAccessTicket()
	{
		return _accessTicket;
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
	}

	/**
	 * Writes the entitlement. Markers are not stored; a failure is logged only.
	 */
	public void persist()
	{
		if (isEntitlement())
		{
			synchronized (DATABASE_LOCK)
			{
				try
				{
					getDao().createOrUpdate(this);
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Persist Entitlement %s failed", _productId);
				}
			}
		}
	}

	public void unpersist()
	{
		if (isEntitlement())
		{
			synchronized (DATABASE_LOCK)
			{
				try
				{
					getDao().deleteById(_productId);
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unpersist Entitlement %s failed", _productId);
				}
			}
		}
	}
}
