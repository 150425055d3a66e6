/*
 * Holds a collection's browse layout settings and keeps its card-template joins in step with the
 * delivery service. A layout built from a descriptor keeps the template descriptors until
 * postConstruct. At that point the injected factory turns each descriptor into a CardTemplate and
 * a LayoutCardTemplate join and writes both. A layout read from the database instead loads its
 * joins lazily in getCardTemplates. updateWith extends the base update with the layout fields and
 * the template list, and dispatches all changes as one list. Scalar fields share the base class
 * locks, while the join list has its own monitor.
 */
package pl.evdedex.metro.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.joins.LayoutCardTemplate;
import pl.evdedex.metro.model.vo.CardTemplateDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.model.vo.LayoutDescriptor;
import pl.evdedex.metro.model.vo.LinkDescriptor;
import pl.evdedex.metro.operation.refresh.EntityRefreshOperation;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.ColorUtils;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.ModificationKey;

/**
 * The browse page layout of a collection: the number of cells per row, the background, and the
 * card templates the collection's elements may use (joined through LayoutCardTemplate).
 */
@DatabaseTable
public class Layout extends Entity<Layout> {
    /**
     * Created on the first getDao call and shared by every Layout; the base persist and
     * Entity.queryForId hold DATABASE_LOCK around their use of it.
     */
    static Dao<Layout, String> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    @Inject static PersistenceManager _persistenceManager;
    @Inject EntityFactory _entityFactory;
    @Inject EntityDeliveryServiceParser _entityParser;

    @DatabaseField(columnName = "cellsPerRow") private int _cellsPerRow;
    @DatabaseField(columnName = "backgroundColor") private String _backgroundColor;
    @DatabaseField(columnName = "useBackgroundImage") private boolean _useBackgroundImage;

    /**
     * Null only for a row read from the database whose joins have not been loaded yet;
     * getCardTemplates takes null as the sign to query.
     */
    private List<LayoutCardTemplate> _cardTemplates = null;
    private final Object _cardTemplatesLock = new Object();
    /**
     * Kept from construction until postConstruct, because the factory that joins them is injected
     * only after the constructor has run.
     */
    private List<CardTemplateDescriptor> _cardTemplateDescriptors = null;
    /**
     * Created in postConstruct, so invalidate needs postConstruct to have run first, and
     * getInvalidateSignal returns null before it.
     */
    private SignalFactory.SignalImpl<Void> _invalidateSignal;

    public static Dao<Layout, String> getDao() throws SQLException {
        if (_dao == null) _dao = _persistenceManager.createDao(Layout.class, String.class);
        return _dao;
    }

    Layout() {
    }

    /**
     * The card templates are joined in postConstruct, with the injected factory.
     */
    public Layout(LayoutDescriptor desc) {
        super(desc);
        // A missing cellsPerRow becomes 0 and a missing useBackgroundImage becomes false, since
        // both columns are primitives.
        _cellsPerRow = desc.cellsPerRow != null ? desc.cellsPerRow : 0;
        _backgroundColor = desc.backgroundColor;
        _useBackgroundImage = desc.useBackgroundImage != null && desc.useBackgroundImage;
        _cardTemplateDescriptors = getCardTemplateDescriptors(desc);
        // An empty list rather than null keeps getCardTemplates from querying the database for a
        // layout that has no rows yet; postConstruct replaces it when descriptors were given.
        _cardTemplates = new ArrayList<LayoutCardTemplate>();
    }

    /**
     * The inlined card templates, or else those carried by the "cardTemplates" link.
     */
    @SuppressWarnings("unchecked")
    private static List<CardTemplateDescriptor> getCardTemplateDescriptors(LayoutDescriptor desc) {
        // Inlined templates win even when a cardTemplates link is also present; with neither, the
        // null result makes updateWith leave the template list unchanged.
        if (desc.cardTemplates != null) return desc.cardTemplates;
        LinkDescriptor link = desc.links != null ? desc.links.get("cardTemplates") : null;
        return link != null ? (List<CardTemplateDescriptor>) link.otherData.get("cardTemplates") : null;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        _invalidateSignal = _signalFactory.createSignal();
        if (_cardTemplateDescriptors != null) {
            // The descriptors are cleared once joined, so they are not held after this point.
            _cardTemplates = joinCardTemplates(_cardTemplateDescriptors);
            _cardTemplateDescriptors = null;
        }
    }

    private List<LayoutCardTemplate> joinCardTemplates(List<CardTemplateDescriptor> descriptors) {
        List<LayoutCardTemplate> joins = new ArrayList<LayoutCardTemplate>();
        for (CardTemplateDescriptor descriptor : descriptors) {
            CardTemplate template = _entityFactory.getOrCreateCardTemplate(descriptor);
            LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
            try {
                // The template is written before the join that refers to it; a failure is only
                // logged and the join is still added, so the in-memory list stays complete even
                // when a row was not saved.
                template.persist();
                join.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist card template %s of %s", descriptor.selfHref, this);
            }
            joins.add(join);
        }
        return joins;
    }

    @Override
    public String getType() {
        return "Layout";
    }

    @Override
    public List<PropertyChange<Layout>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!(desc instanceof LayoutDescriptor))
            throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
        LayoutDescriptor ld = (LayoutDescriptor) desc;

        _writeLock.lock();
        List<PropertyChange<Layout>> changes;
        try {
            // The base update runs with its signal suppressed and under the same write lock, which
            // is reentrant, so base and layout changes reach listeners as one list after the lock
            // is released.
            changes = super.updateWith(key, caller, desc, true);
            // The boxed descriptor value is unboxed for the comparison, so 3 against a stored 3
            // records no change; null means the field was absent.
            if (ld.cellsPerRow != null && ld.cellsPerRow != _cellsPerRow) {
                changes.add(new PropertyChange<Layout>(this, "cellsPerRow", _cellsPerRow, ld.cellsPerRow, caller));
                _cellsPerRow = ld.cellsPerRow;
            }
            if (ld.backgroundColor != null && !ld.backgroundColor.equals(_backgroundColor)) {
                changes.add(new PropertyChange<Layout>(this, "backgroundColor", _backgroundColor, ld.backgroundColor, caller));
                _backgroundColor = ld.backgroundColor;
            }
            if (ld.useBackgroundImage != null && ld.useBackgroundImage != _useBackgroundImage) {
                changes.add(new PropertyChange<Layout>(this, "useBackgroundImage", _useBackgroundImage, ld.useBackgroundImage, caller));
                _useBackgroundImage = ld.useBackgroundImage;
            }
            List<CardTemplateDescriptor> descriptors = getCardTemplateDescriptors(ld);
            if (descriptors != null) {
                // List equality decides the change, element by element and in order: the same
                // joins in the same order leave the list and listeners alone, while a reordering
                // counts as a change.
                List<LayoutCardTemplate> oldValue = getCardTemplates();
                List<LayoutCardTemplate> newValue = joinCardTemplates(descriptors);
                if (!newValue.equals(oldValue)) {
                    changes.add(new PropertyChange<Layout>(this, "cardTemplates", oldValue, newValue, caller));
                    _cardTemplates = newValue;
                }
            }
            // Set again here because the base call may have found nothing while a layout field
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

    @Override
    protected EntityRefreshOperation createRefreshOperation() {
        return _operationFactory.createLayoutRefreshOperation(this);
    }

    /**
     * The joins of a row loaded from the database are read on first call.
     */
    public List<LayoutCardTemplate> getCardTemplates() {
        // The list monitor is taken before the join table's lock, and the query result is cached
        // so later calls read memory only.
        synchronized (_cardTemplatesLock) {
            if (_cardTemplates == null) {
                synchronized (LayoutCardTemplate.DATABASE_LOCK) {
                    try {
                        // Rows are matched on the layoutId foreign column, which ORMLite compares
                        // by this layout's id, and sorted by their _id column ascending.
                        _cardTemplates = LayoutCardTemplate.getDao().queryBuilder().orderBy("_id", true).where().eq("layoutId", this).query();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading the card templates of %s", this);
                        // A failed query returns an empty list without caching it, so the next
                        // call tries the database again.
                        return new ArrayList<LayoutCardTemplate>();
                    }
                }
            }
            return _cardTemplates;
        }
    }

    public boolean hasTemplate(CardTemplate template) {
        // A linear scan comparing by Entity.equals, that is by id; the argument must not be null.
        for (LayoutCardTemplate layoutTemplate : getCardTemplates()) {
            if (template.equals(layoutTemplate.getCardTemplate()))
                return true;
        }
        return false;
    }

    public int getCellsPerRow() {
        _readLock.lock();
        try {
            return _cellsPerRow;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The opaque background color; transparent when the layout names none.
     */
    public int getBackgroundColor() {
        _readLock.lock();
        try {
            return _backgroundColor == null ? 0 : ColorUtils.parseColor(_backgroundColor, 255);
        } finally {
            _readLock.unlock();
        }
    }

    public boolean useBackgroundImage() {
        _readLock.lock();
        try {
            return _useBackgroundImage;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Tells the collections laid out with this layout to lay out their cards again.
     */
    public void invalidate() {
        // Sends null as the Void payload; it changes no field and marks nothing for persisting.
        _invalidateSignal.dispatch(null);
    }

    public Signal<Void> getInvalidateSignal() {
        return _invalidateSignal;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // Delegates to the injected parser's layout reader; updateWith rejects any descriptor that
        // is not a LayoutDescriptor.
        return _entityParser.parseLayout(json);
    }

    @Override
    protected Dao<Layout, String> getInternalDao() throws SQLException {
        // Supplies the table that the base persist writes to while holding DATABASE_LOCK from
        // getDatabaseLock.
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }
}
