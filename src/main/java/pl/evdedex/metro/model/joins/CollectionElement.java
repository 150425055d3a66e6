/*
 * Links one content element into a collection at a chunk and index, stored as an ORMLite row with
 * a sort value, card template and saved scroll position. The collection and card template rows are
 * loaded lazily on first access, each guarded by an AtomicBoolean so the query runs once unless it
 * fails. Field access goes through a read-write lock. Setters clear a persisted flag, so persist
 * writes the row only while that flag is clear, and unpersist deletes the row and blocks later
 * writes. Property changes go out through a signal created in postConstruct, which must run before
 * setScrollPosition or setReady can dispatch.
 */
package pl.evdedex.metro.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import pl.evdedex.metro.collectionview.controller.NavigationController;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Banner;
import pl.evdedex.metro.model.Card;
import pl.evdedex.metro.model.CardTemplate;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.ScrollPosition;
import pl.evdedex.metro.model.enums.EntityType;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationOwner;
import pl.evdedex.metro.operation.OperationOwnerDelegate;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.persistence.Persistent;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.ModificationKey;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent {
	/**
	 * Shared by all instances and filled by static injection; it must be set before getDao is
	 * first called.
	 */
	@Inject static PersistenceManager _persistenceManager;
	/**
	 * Created on the first getDao call and then reused by every instance.
	 */
	static Dao<CollectionElement, Integer> _dao = null;
	/**
	 * persist and unpersist synchronize on this, so createOrUpdate and delete calls on this table
	 * run one at a time.
	 */
	public static final Object DATABASE_LOCK = new Object();
	public static Dao<CollectionElement, Integer> getDao() throws SQLException {
		if (_dao == null) _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
		return _dao;
	}

	
	/**
	 * Null until postConstruct runs.
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;
	
	@Inject SignalFactory _signalFactory;
	@Inject BackgroundExecutor _executor;
	@Inject EntityFactory _entityFactory;
	
	@DatabaseField(generatedId = true) private int _id;
	@DatabaseField(columnName = "sortValue") private String _sortValue = null;
	/**
	 * Used for VIEW-type elements; it is either built in postConstruct or queried by identifier in
	 * getUnversionedReference.
	 */
	private UnversionedReference<ContentElement> _unversionedContentElement = null;
	/**
	 * Content for versioned types; when null, it is queried by identifier and type on the first
	 * getContentElement call.
	 */
	private ContentElement<?> _versionedContentElement = null;
	private boolean _hasPostConstructed = false;
	
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	@DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE) private ScrollPosition _scrollPosition;
	
	private Card _card = null;
	/**
	 * Stays -1 until setViewableIndex assigns a position; it has no database column.
	 */
	private int _viewableIndex = -1;

	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
	
	private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
	private final AtomicBoolean _hasLoadedCollection = new AtomicBoolean(false);
	private final AtomicBoolean _hasCreatedCard = new AtomicBoolean(false);
	private final AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
	/**
	 * False means the row has unsaved changes; persist writes only while it is false.
	 */
	private final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * True means persist must never write this element: it is set by the constructor when
	 * persisted is false, and by unpersist after a delete.
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	private boolean _isReady = false;
	/**
	 * Set only when the constructor receives sideloaded content; getContentElement returns it
	 * before any lock or lookup.
	 */
	private ContentElement<?> _sideloadedContentElement = null;

	
	/**
	 * collectionId, chunkId and index form a unique combination, so a collection holds at most one
	 * element per chunk and index pair. A row loaded from the database holds only the collection
	 * id until getCollection queries the rest.
	 */
	@DatabaseField(columnName = "collectionId", foreign = true, uniqueCombo = true, indexName = "contentQueryIndex") private Collection _collection;
	@DatabaseField(columnName = "contentElementId", indexName = "contentQueryIndex") private String _contentElementIdentifier;
	@DatabaseField(columnName = "contentElementType") private EntityType _contentElementType;
	@DatabaseField(columnName = "chunkId", uniqueCombo = true, indexName = "contentQueryIndex") private int _chunkId;
	@DatabaseField(columnName = "index", uniqueCombo = true, indexName = "contentQueryIndex") private int _index;
	/**
	 * Foreign field: a loaded row holds only the template id until getCardTemplate fetches the
	 * full row.
	 */
	@DatabaseField(columnName = "cardTemplateId", foreign = true) private CardTemplate _cardTemplate;

    
    /**
     * Used when an element is built from a stored row, so it starts as persisted. Its load flags
     * stay false, so the collection and template are fetched on first access.
     */
    CollectionElement() {
    	_persisted.set(true);
    }

    /**
     * Builds an element in memory with its collection and template already resolved, so both load
     * flags are set. Passing persisted as false marks it as never to be written by persist.
     */
    public CollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId, int index, String sortValue, CardTemplate cardTemplate, boolean persisted) {
    	_collection = collection;
    	_versionedContentElement = contentElement;
    	_contentElementIdentifier = getIdentifier(contentElement);
    	_contentElementType = EntityType.parse(contentElement);
    	_chunkId = chunkId;
    	_index = index;
    	_sortValue = sortValue;
    	_cardTemplate = cardTemplate;
    	_hasLoadedCardTemplate.set(true);
    	_hasLoadedCollection.set(true);
    	
    	_unpersisted.set(!persisted);
    	
    	if (contentElement.isSideloaded()) {
    		_sideloadedContentElement = contentElement;
    	}
    }
    
	@Override
	public boolean shouldPostConstruct() {
		// True until postConstruct has run once.
		return !_hasPostConstructed;
	}
	
    /**
     * Articles and banners use getId and collections use getEntityId; any other type yields null.
     */
    private String getIdentifier(ContentElement element) {
        return
            element instanceof Article ? element.getId() :
            element instanceof Banner ? element.getId() :
            element instanceof Collection ? element.getEntityId() : null;
    }
        
    public Collection getCollection() {
    	// Synchronizing on the flag object keeps two callers from running the query at the same
    	// time.
    	synchronized (_hasLoadedCollection) {
    		// getAndSet marks the load as done; a failed query clears the flag so a later call
    		// tries again.
    		if (!_hasLoadedCollection.getAndSet(true) && _collection != null) {
    			synchronized (Collection.DATABASE_LOCK) {
    		    	try {
    		    		// Replaces the id-only placeholder with the full row. If no row matches,
    		    		// queryForId returns null and the field becomes null.
    		    		_collection = Collection.getDao().queryForId(_collection.getId());
    		        } catch (SQLException e) {
    		            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Collection from Database");
    		            _hasLoadedCollection.set(false);
    		        }
    	        }
    	    }
    	}

    	_readLock.lock();
        try {
            return _collection;
        } finally {
            _readLock.unlock();
        }
    }

    public ContentElement<?> getContentElement() {
        if (_sideloadedContentElement != null) {
            return _sideloadedContentElement;
        }
        
        _readLock.lock();
    	try {
    		// VIEW elements resolve through the unversioned reference; every other type is queried
    		// directly.
    		if (isVersioned()) {
    			if (_versionedContentElement == null) {
    				_versionedContentElement = ContentElement.queryById(_contentElementIdentifier, _contentElementType.toString());
    			}
    			
    			return _versionedContentElement;
    		} else {
    			UnversionedReference<ContentElement> reference = getUnversionedReference();
    			// A reference that cannot be loaded yields null, as does a SQLException above.
    			return reference != null ? reference.getCurrent() : null;
    		}
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem getting a ContentElement");
            return null;
	    } finally {
	    	_readLock.unlock();
	    }
    }
    
    public boolean isVersioned() {
    	_readLock.lock();
        try {
            // Only VIEW counts as unversioned; every other type is versioned.
            switch (_contentElementType) {
    	        case VIEW:
    	            return false;
    	        default:
    	            return true;
            }
        } finally {
            _readLock.unlock();
        }
    }
    
    public void setChunkId(int value) {
    	_writeLock.lock();
    	try {
    		_chunkId = value;
    		// Marks the row dirty so the next persist writes the new chunk.
    		_persisted.set(false);
    	} finally {
    		_writeLock.unlock();
    	}
    }
    
    public int getChunkId() {
    	_readLock.lock();
    	try {
    		return _chunkId;
    	} finally {
    		_readLock.unlock();
    	}
    }
    
    public int getIndex() {
    	_readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }
    }

    public void setIndex(int value) {
        _writeLock.lock();
        try {
            _index = value;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    public int getViewableIndex() {
        _readLock.lock();
        try {
            return _viewableIndex;
        } finally {
            _readLock.unlock();
        }
    }

    public void setViewableIndex(int value) {
        _writeLock.lock();
        try {
            // The viewable index is not stored, so the persisted flag is left unchanged.
            _viewableIndex = value;
        } finally {
            _writeLock.unlock();
        }
    }
    
    public boolean isViewable() {
        // Only banners are not viewable. A null content element also counts as viewable, because
        // null instanceof Banner is false.
        return !(getContentElement() instanceof Banner);
    }
    
    public int getId() {
    	_readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSortValue() {
    	_readLock.lock();
        try {
            return _sortValue;
        } finally {
            _readLock.unlock();
        }
    }
    
    public CardTemplate getCardTemplate() {
    	synchronized (_hasLoadedCardTemplate) {
    		// Same one-time load as getCollection(): a failed query is tried again.
    		if (!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
    			synchronized (CardTemplate.DATABASE_LOCK) {
    		    	try {
    		    		_cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
    		        } catch (SQLException e) {
    		            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
    		            _hasLoadedCardTemplate.set(false);
    		        }
    	        }
    	    }
    	}

    	_readLock.lock();
        try {
            return _cardTemplate;
        } finally {
            _readLock.unlock();
        }

    }
	
    public boolean isReady() {
    	return _isReady;
    }
        
    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal() {
    	return _changedSignal;
    }
    
    public UnversionedReference<ContentElement> getUnversionedReference() {
    	// Cached after a successful lookup. A failed query, or one that finds no row, leaves the
    	// field null, so the next call queries again.
    	if (_unversionedContentElement == null) {
            try {
                _unversionedContentElement = (UnversionedReference<ContentElement>) UnversionedReference.getDao().queryForId(_contentElementIdentifier);
		    } catch (SQLException e) {
		        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Unversioned Collection reference form the Database");
		    }
    	}
    	
    	return _unversionedContentElement;
    }
    
    public void backgroundPersist() {
    	// Runs persist on the injected executor; a failure there is only logged at debug level.
    	_executor.execute(new Runnable() {
			@Override public void run()
			{
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
				}
			}
		});
    }
    
    
    public void setScrollPosition(ScrollPosition value, NavigationController.ScrollDescriptor descriptor, boolean dispatchSignal) {
    	ScrollPosition oldValue;
    	
    	_writeLock.lock();
    	oldValue = _scrollPosition;
    	try {
    		// When both the old and the new position are null, nothing is stored and the row stays
    		// clean.
    		if (_scrollPosition != null || value != null) {
    			if (oldValue != null && value != null) {
    				// A change inside the same interval index window only dispatches when forced
    				if (!_scrollPosition.equals(value)) {
    					// Example: a new position inside the same interval index window keeps
    					// dispatchSignal as the caller passed it, while one in a different window
    					// forces it to true.
    					dispatchSignal |= !_scrollPosition.equalsIntervalIndexWindow(value);
    					_scrollPosition = value;
    					_persisted.set(false);
    				}
    			} else {
    				// Going from null to a value or back always stores the value and marks the row
    				// dirty, but dispatch then depends only on the caller's flag.
    				_scrollPosition = value;
    				_persisted.set(false);
    			}
    		}
    	} finally {
    		_writeLock.unlock();
    	}
		
    	// The dispatch happens after the write lock is released, so listeners run without holding
    	// it.
    	if (dispatchSignal) {
    		_changedSignal.dispatch(PropertyChange.createList(this, "scrollPosition",
        		oldValue, value,
        		descriptor));
    	}
    }
    
    public ScrollPosition getScrollPosition() {
    	_readLock.lock();
        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }
    }
        
    public void setReady(boolean value) {
    	List<PropertyChange<CollectionElement>> changes = null;
    	
        // Only a real change builds a list, so setting the current value again sends no signal.
        if (value != _isReady) {
            changes = PropertyChange.createList(this, "isReady", _isReady, value);
            _isReady = value;
        }
        
        if (changes != null && !changes.isEmpty()) {
        	_changedSignal.dispatch(changes);
        }
    }
    
    public boolean canUpdate() {
    	// Versioned elements always return false. An unversioned one defers to its reference, and
    	// returns false if no reference can be loaded.
    	UnversionedReference<ContentElement> reference = isVersioned() ? null : getUnversionedReference();
    	return reference != null && reference.canUpdate();
    }
    
    @Override
    public void postConstruct() {
    	// This must run before any dispatch, because it creates _changedSignal.
    	_hasPostConstructed = true;
    	_changedSignal = _signalFactory.createSignal();
		// Applies only to an unversioned element constructed with its content in memory. Elements
		// loaded from a row leave the reference to getUnversionedReference.
		if (_versionedContentElement != null && !isVersioned()) _unversionedContentElement = _entityFactory.getOrCreateUnversionedReference(_versionedContentElement.getEntityId(), _versionedContentElement);
	}    	

	public void persist() throws SQLException {
    	// A read lock is enough because writing the row changes no fields; setters, which need the
    	// write lock, wait until the write finishes.
    	_readLock.lock();
    	try {
			// getAndSet lets only one caller write. If createOrUpdate throws, the flag is cleared
			// so a later call writes again.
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
		// The write lock keeps setters and persist from running while the row is deleted.
		_writeLock.lock();
		try {
			// Deletes at most once; a failed delete can be tried again. Setting _persisted afterwards keeps
			// persist() from writing the row back.
			if (!_unpersisted.getAndSet(true)) {
    			synchronized (DATABASE_LOCK) {
    				try {
    					getDao().delete(this);
    				} catch (SQLException e) {
    					_unpersisted.set(false);
    					throw e;
    				}
    			}
				
				// Even if a setter later clears this flag, _unpersisted alone still stops persist
				// from writing.
				_persisted.set(true);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Implementation of the {@link OperationOwner} interface.
	 */
    
	@Override
    public Operation<?> getCurrentStateChangingOperation() {
    	// This read is not locked, unlike registerOperation and operationComplete.
    	return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

	@Override
	public void registerOperation(Operation<?> operation) {
		// Registration and completion take the write lock, so they never overlap each other or any
		// locked read.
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
	
	@Override
	public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}
	
	
	/**
	 * COLLECTION ELEMENT
	 */
	
	public boolean isTopLevelCollection() {
		// True only for an element with neither a parent collection nor sideloaded content.
		return _collection == null && _sideloadedContentElement == null;
	}
}
