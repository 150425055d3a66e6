/*
 * Banner entity stored with ORMLite. It is built from a BannerDescriptor and keeps a tap action
 * and an optional web link URL. updateWith merges a later descriptor into these fields under the
 * write lock and adds its own PropertyChange records to the base entity's. It clears the persisted
 * flag on any change and dispatches the list after the lock is released, unless suppressed.
 * Getters read under the read lock. The static DAO is built on first request by the injected
 * PersistenceManager and is handed, with DATABASE_LOCK, to the base class through getInternalDao
 * and getDatabaseLock.
 */
package pl.evdedex.metro.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.vo.BannerDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.ModificationKey;

/**
 * A banner card of a collection. It is not viewable content; a tap may open its web link.
 */
@DatabaseTable
public class Banner extends ContentElement<Banner> {
    /**
     * Each constant carries the string that stands for it in descriptors, and parse maps such a
     * string back to its constant.
     */
    public enum TapAction {
        NONE("none"),
        WEB_LINK("webLink");

        public final String parseValue;

        TapAction(String parseValue) { this.parseValue = parseValue; }

        /**
         * Unmatched or null input is logged and yields NONE.
         */
        public static TapAction parse(String parseValue) {
            // Matching is exact and case-sensitive, against each constant's parseValue in
            // declaration order.
            for (TapAction value : values())
                if (value.parseValue.equals(parseValue))
                    return value;

            DpsLog.w(DpsLogCategory.PARSING, "Found invalid TapAction value on Banner: %s", parseValue);
            return NONE;
        }
    }

    /**
     * Stays null until the first getDao call, which creates it; every later call reuses it.
     */
    static Dao<Banner, String> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    /**
     * The static manager is shared by all banners for DAO creation, so it must be injected before
     * the first getDao call; the per-instance parser is used only by jsonToDescriptor.
     */
    @Inject static PersistenceManager _persistenceManager;
    @Inject EntityDeliveryServiceParser _entityParser;

    @DatabaseField(columnName = "tapAction") private TapAction _tapAction;
    @DatabaseField(columnName = "webLinkUrl") private String _webLinkUrl;

    public static Dao<Banner, String> getDao() throws SQLException {
        if (_dao == null) _dao = _persistenceManager.createDao(Banner.class, String.class);
        return _dao;
    }

    /**
     * No-argument constructor for ORMLite, which fills the fields from a table row.
     */
    Banner() {
    }

    public Banner(BannerDescriptor desc) {
        super(desc);
        _tapAction = TapAction.parse(desc.tapAction);
        // The URL is the href of the "webLink" entry of the descriptor's links; with no links map
        // or no such entry the banner has no web link.
        _webLinkUrl = desc.links != null && desc.links.containsKey("webLink") ? desc.links.get("webLink").href : null;
    }

    @Override
    public String getType() {
        return "Banner";
    }

    @Override
    public List<PropertyChange<Banner>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!(desc instanceof BannerDescriptor))
            throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
        BannerDescriptor bd = (BannerDescriptor) desc;

        _writeLock.lock();
        List<PropertyChange<Banner>> changes;
        try {
            // The base update runs with its own signal suppressed, so its changes and the banner's
            // are dispatched together, once, below.
            changes = super.updateWith(key, caller, desc, true);
            // A null tapAction keeps the current action. An unrecognised string parses to NONE, so
            // a banner holding WEB_LINK is switched to NONE and the change is recorded.
            if (bd.tapAction != null && TapAction.parse(bd.tapAction) != _tapAction) {
                changes.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, TapAction.parse(bd.tapAction), caller));
                _tapAction = TapAction.parse(bd.tapAction);
            }
            // A descriptor without a webLink entry keeps the current URL, so this update never
            // clears it.
            if (bd.links != null && bd.links.containsKey("webLink") && !bd.links.get("webLink").href.equals(_webLinkUrl)) {
                changes.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, bd.links.get("webLink").href, caller));
                _webLinkUrl = bd.links.get("webLink").href;
            }
            if (!changes.isEmpty())
                _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // Dispatch happens after the write lock is released, so listeners run without it held;
        // with suppressChangeSignal set, the list is still returned.
        if (!changes.isEmpty() && !suppressChangeSignal)
            _changedSignal.dispatch(changes);
        return changes;
    }

    public TapAction getTapAction() {
        _readLock.lock();
        try {
            return _tapAction;
        } finally {
            _readLock.unlock();
        }
    }

    public String getWebLinkUrl() {
        _readLock.lock();
        try {
            return _webLinkUrl;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return _entityParser.parseBanner(json);
    }

    /**
     * These two hooks give the base class this type's DAO and the lock object for its database
     * work.
     */
    @Override
    protected Dao<Banner, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }
}
