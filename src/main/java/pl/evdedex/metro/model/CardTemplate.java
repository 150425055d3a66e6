/*
 * CardTemplate entity stored with ORMLite. The constructor fills the fields from a
 * CardTemplateDescriptor and falls back to defaults where the descriptor leaves values out.
 * updateWith merges a later descriptor under the write lock and records each change as a
 * PropertyChange after the base entity's own. It clears the persisted flag on any change and
 * dispatches after unlocking, unless suppressed. Getters read under the read lock. getDistilled
 * picks the distilled entry matching a CardMatrix's width and an orientation. As in the other
 * entities, the static DAO comes from the injected PersistenceManager on first use and is handed
 * to the base class along with DATABASE_LOCK.
 */
package pl.evdedex.metro.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.model.enums.Orientation;
import pl.evdedex.metro.model.vo.CardTemplateDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.ModificationKey;

/**
 * The design of a card on the browse page: its size in matrix cells (a width of -1 spans the whole
 * row), its texts, and its image sizes distilled per matrix width and orientation. The index tells
 * the templates of a layout apart.
 */
@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> {
    /**
     * Stays null until the first getDao call creates it from the injected PersistenceManager;
     * every later call returns the same DAO.
     */
    static Dao<CardTemplate, String> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    @Inject static PersistenceManager _persistenceManager;
    @Inject EntityDeliveryServiceParser _entityParser;

    /**
     * metadataGroup and distilled are stored as serialized Java objects, so their classes must
     * stay Serializable for rows to be read back.
     */
    @DatabaseField(columnName = "index") private int _index;
    @DatabaseField(columnName = "width") private int _width;
    @DatabaseField(columnName = "height") private int _height;
    @DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE) private CardTemplateDescriptor.MetadataGroup _metadataGroup;
    @DatabaseField(columnName = "distilled", dataType = DataType.SERIALIZABLE) private ArrayList<DistilledCardTemplate> _distilled;

    public static Dao<CardTemplate, String> getDao() throws SQLException {
        if (_dao == null) _dao = _persistenceManager.createDao(CardTemplate.class, String.class);
        return _dao;
    }

    /**
     * No-argument constructor for ORMLite, which fills the fields from a table row.
     */
    CardTemplate() {
    }

    public CardTemplate(CardTemplateDescriptor desc) {
        super(desc);
        // Missing values take defaults: index 0, a 1 by 1 size, an empty metadata group and an
        // empty distilled list. The distilled list is copied, so later changes to the descriptor's
        // list don't reach the template.
        _index = desc.index != null ? desc.index : 0;
        _width = desc.width != null ? desc.width : 1;
        _height = desc.height != null ? desc.height : 1;
        _metadataGroup = desc.metadataGroup != null ? desc.metadataGroup : new CardTemplateDescriptor.MetadataGroup();
        _distilled = desc.distilled != null ? new ArrayList<DistilledCardTemplate>(desc.distilled) : new ArrayList<DistilledCardTemplate>();
    }

    @Override
    public String getType() {
        return "CardTemplate";
    }

    /**
     * Size changes are reported as "width" and "height"; the texts and distilled sizes are replaced
     * when the descriptor has them.
     */
    @Override
    public List<PropertyChange<CardTemplate>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!(desc instanceof CardTemplateDescriptor))
            throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");
        CardTemplateDescriptor cd = (CardTemplateDescriptor) desc;

        _writeLock.lock();
        List<PropertyChange<CardTemplate>> changes;
        try {
            // The base update runs with its own signal suppressed, so all changes go out together
            // in one dispatch below.
            changes = super.updateWith(key, caller, desc, true);
            // The Integer fields are unboxed for the comparison, so equal numbers count as
            // unchanged, and a null field keeps the current value. Example: with a stored width of
            // 2, a descriptor width of 2 records nothing, and a width of -1 records a change from
            // 2 to -1.
            if (cd.index != null && cd.index != _index) {
                changes.add(new PropertyChange<CardTemplate>(this, "index", _index, cd.index, caller));
                _index = cd.index;
            }
            if (cd.width != null && cd.width != _width) {
                changes.add(new PropertyChange<CardTemplate>(this, "width", _width, cd.width, caller));
                _width = cd.width;
            }
            if (cd.height != null && cd.height != _height) {
                changes.add(new PropertyChange<CardTemplate>(this, "height", _height, cd.height, caller));
                _height = cd.height;
            }
            // The metadata group and distilled list are not compared. A descriptor that has either
            // always records a change, clears the persisted flag and, unless suppressed,
            // dispatches.
            if (cd.metadataGroup != null) {
                changes.add(new PropertyChange<CardTemplate>(this, "metadataGroup", _metadataGroup, cd.metadataGroup, caller));
                _metadataGroup = cd.metadataGroup;
            }
            if (cd.distilled != null) {
                // The change carries the descriptor's own list as its new value, while the field
                // keeps a copy of it.
                changes.add(new PropertyChange<CardTemplate>(this, "distilled", _distilled, cd.distilled, caller));
                _distilled = new ArrayList<DistilledCardTemplate>(cd.distilled);
            }
            if (!changes.isEmpty())
                _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // Dispatch happens after the write lock is released, so listeners run without it held.
        if (!changes.isEmpty() && !suppressChangeSignal)
            _changedSignal.dispatch(changes);
        return changes;
    }

    public int getIndex() {
        _readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }
    }

    public int getWidth() {
        _readLock.lock();
        try {
            return _width;
        } finally {
            _readLock.unlock();
        }
    }

    public int getHeight() {
        _readLock.lock();
        try {
            return _height;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the held group object, not a copy.
     */
    public CardTemplateDescriptor.MetadataGroup getMetadataGroup() {
        _readLock.lock();
        try {
            return _metadataGroup;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The template distilled for the matrix's width and the orientation, or null.
     */
    public DistilledCardTemplate getDistilled(CardMatrix matrix, Orientation orientation) {
        _readLock.lock();
        try {
            // With no matrix or no list, null is returned. Entries are searched in list order, and
            // the first whose cellsPerRow equals the matrix width and whose orientation string
            // equals the constant's name, ignoring case, wins. Example: for a matrix 3 cells wide,
            // an entry with cellsPerRow 4 is skipped whatever its orientation.
            if (matrix != null && _distilled != null) {
                for (DistilledCardTemplate distilled : _distilled) {
                    if (distilled.cellsPerRow == matrix.getWidth() && orientation.name().equalsIgnoreCase(distilled.orientation))
                        return distilled;
                }
            }
            return null;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Runs the whole search of getDistilled and only reports whether it found an entry.
     */
    public boolean hasDistilled(CardMatrix matrix, Orientation orientation) {
        return getDistilled(matrix, orientation) != null;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // Parsing goes through the injected parser, so the instance must have been injected before
        // this call.
        return _entityParser.parseCardTemplate(json);
    }

    @Override
    protected Dao<CardTemplate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }
}
