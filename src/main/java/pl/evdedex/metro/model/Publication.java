/*
 * Holds the publication's title, its getEntity href template and a reference to the top-level
 * collection element, and keeps them current from delivery service descriptors. A publication
 * built from a descriptor keeps the top-level collection descriptor until postConstruct. There the
 * injected factory gets or creates the Collection, writes it and wraps it in a new
 * CollectionElement. A publication read from the database holds only the element's id until
 * getTopLevelContent first loads it. updateWith replaces the element only when the top-level
 * collection's entityId differs, and persist writes the element before the publication row.
 */
package pl.evdedex.metro.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.vo.CollectionDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.model.vo.PublicationDescriptor;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.ModificationKey;

/**
 * The publication: its title, the href template for getting any entity by type and name, and the
 * top-level content, a collection element with no parent collection.
 */
@DatabaseTable
public class Publication extends Entity<Publication> {
    /**
     * Created on the first getDao call and shared by every Publication; callers hold DATABASE_LOCK
     * around its use.
     */
    static Dao<Publication, String> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    @Inject static PersistenceManager _persistenceManager;
    @Inject EntityFactory _entityFactory;
    @Inject EntityDeliveryServiceParser _entityParser;

    @DatabaseField(columnName = "title") private String _title;
    @DatabaseField(columnName = "getEntityHref") private String _getEntityHref;
    /**
     * Stored as the element's id; for a row read from the database ORMLite fills it with an
     * element holding only that id, until getTopLevelContent replaces it.
     */
    @DatabaseField(columnName = "topLevelContentId", foreign = true) private CollectionElement _topLevelContent;

    /**
     * Kept between the constructor and postConstruct, because the factory that builds the element
     * is injected after construction.
     */
    private CollectionDescriptor _topLevelContentDescriptor = null;
    /**
     * False for a row read from the database, so the first getTopLevelContent call loads the
     * element; the descriptor constructor sets it true because its element is built in memory.
     */
    private final AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);

    public static Dao<Publication, String> getDao() throws SQLException {
        if (_dao == null) _dao = _persistenceManager.createDao(Publication.class, String.class);
        return _dao;
    }

    /**
     * The descriptor of the top-level collection, or null when the publication has none.
     */
    public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor desc) {
        // Only the topLevelContent entry of the descriptor's map is used.
        return desc.topLevelContent == null ? null : desc.topLevelContent.get("topLevelContent");
    }

    Publication() {
    }

    /**
     * The top-level content is created in postConstruct, with the injected factory.
     */
    public Publication(PublicationDescriptor desc) {
        super(desc);
        _title = desc.title;
        // Null when the descriptor has no links or no getEntity link.
        _getEntityHref = desc.links != null && desc.links.containsKey("getEntity") ? desc.links.get("getEntity").href : null;
        _topLevelContentDescriptor = getTopLevelContentDescriptor(desc);
        _hasLoadedTopLevelContent.set(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        if (_topLevelContentDescriptor != null) {
            _topLevelContent = createTopLevelContent(_topLevelContentDescriptor);
            _topLevelContentDescriptor = null;
        }
    }

    private CollectionElement createTopLevelContent(CollectionDescriptor desc) {
        Collection collection = _entityFactory.getOrCreateCollection(desc);
        // A write failure of the collection is only logged, and the element is still built around
        // the collection in memory.
        try {
            collection.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist the top-level collection of %s", this);
        }
        // The element is not written here; persist writes it before the publication row.
        return _entityFactory.createCollectionElement(null, collection, 0, 0, null, null);
    }

    @Override
    public String getType() {
        return "Publication";
    }

    /**
     * A top-level collection with another entityId replaces the top-level content. New versions of
     * the same collection arrive through its unversioned reference instead.
     */
    @Override
    public List<PropertyChange<Publication>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!(desc instanceof PublicationDescriptor))
            throw new IllegalArgumentException("You must provide a PublicationDescriptor to update a Publication");
        PublicationDescriptor pd = (PublicationDescriptor) desc;

        _writeLock.lock();
        List<PropertyChange<Publication>> changes;
        try {
            // The base update runs with its signal suppressed, under this reentrant write lock, so
            // all changes are dispatched once after unlocking.
            changes = super.updateWith(key, caller, desc, true);
            if (pd.title != null && !pd.title.equals(_title)) {
                changes.add(new PropertyChange<Publication>(this, "title", _title, pd.title, caller));
                _title = pd.title;
            }
            // Only a present getEntity link can change the template; a missing link keeps the old
            // value.
            if (pd.links != null && pd.links.containsKey("getEntity") && !pd.links.get("getEntity").href.equals(_getEntityHref)) {
                changes.add(new PropertyChange<Publication>(this, "getEntityHref", _getEntityHref, pd.links.get("getEntity").href, caller));
                _getEntityHref = pd.links.get("getEntity").href;
            }
            CollectionDescriptor tlc = getTopLevelContentDescriptor(pd);
            CollectionElement current = getTopLevelContent();
            // Example: a current element for entityId A and a descriptor for entityId A with a
            // newer version keep the element; a descriptor for entityId B, or no current element
            // or content, builds a new one.
            if (tlc != null && (current == null || current.getContentElement() == null
                    || !current.getContentElement().getEntityId().equals(tlc.entityId))) {
                CollectionElement newValue = createTopLevelContent(tlc);
                // The old element is reported as the old value but is not deleted here.
                changes.add(new PropertyChange<Publication>(this, "topLevelContent", current, newValue, caller));
                _topLevelContent = newValue;
            }
            // Set again because the base call may have found nothing while a publication field
            // changed.
            if (!changes.isEmpty())
                _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        if (!changes.isEmpty() && !suppressChangeSignal)
            _changedSignal.dispatch(changes);
        return changes;
    }

    public String getTitle() {
        _readLock.lock();
        try {
            return _title;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The href template with the tokens {entityType} and {entityName}, or null.
     */
    public String getGetEntityHref() {
        _readLock.lock();
        try {
            return _getEntityHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A row loaded from the database holds only the element's id; the first call loads it.
     */
    public CollectionElement getTopLevelContent() {
        // getAndSet lets only the first caller load; a null reference just sets the flag. On a
        // failed query the flag is cleared so a later call retries, and the id-only element is
        // returned meanwhile.
        if (!_hasLoadedTopLevelContent.getAndSet(true) && _topLevelContent != null) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    _topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading the top-level content of %s", this);
                    _hasLoadedTopLevelContent.set(false);
                }
            }
        }
        _readLock.lock();
        try {
            return _topLevelContent;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The top-level element is written first, so the row refers to its id.
     */
    @Override
    public void persist() throws SQLException {
        // Going through getTopLevelContent loads a database row's full element before it is
        // written; the base persist then writes this row only when it holds unsaved changes.
        CollectionElement topLevelContent = getTopLevelContent();
        if (topLevelContent != null)
            topLevelContent.persist();
        super.persist();
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // Delegates to the injected parser's publication reader; updateWith rejects any descriptor
        // that is not a PublicationDescriptor.
        return _entityParser.parsePublication(json);
    }

    @Override
    protected Dao<Publication, String> getInternalDao() throws SQLException {
        // Supplies the table that the base persist writes to while holding DATABASE_LOCK.
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }
}
