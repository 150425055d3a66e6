package pl.evdedex.metro.model;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.Entitlement;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.vo.ContentDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.model.vo.LinkDescriptor;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.PurchaseOperation;
import pl.evdedex.metro.operation.RefreshEntitlementsOperation;
import pl.evdedex.metro.operation.RefreshOffersOperation;
import pl.evdedex.metro.persistence.ModelObjectCache;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.utils.DpsActivity;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.ModificationKey;
import pl.evdedex.metro.utils.PrimitiveUtils;

/**
 * Encapsulates common behavior and data of content elements (articles, collections, banners).
 */
public class ContentElement<T extends ContentElement> extends Entity<T> {
    /**
     * Static and filled by ContentElement$$StaticInjection. It stays null until that injection
     * runs, and the cache lookup in queryById depends on it.
     */
    @Inject
    static ModelObjectCache _modelObjectCache;
    @Inject
    EntitlementService _entitlementService;

    @DatabaseField(columnName = "title")
    private String _title;
    @DatabaseField(columnName = "shortTitle")
    private String _shortTitle;
    @DatabaseField(columnName = "abstract", dataType = DataType.LONG_STRING)
    private String _abstract;
    @DatabaseField(columnName = "shortAbstract")
    private String _shortAbstract;
    @DatabaseField(columnName = "category")
    private String _category;
    @DatabaseField(columnName = "author")
    private String _author;
    @DatabaseField(columnName = "isAd")
    private boolean _isAd;
    @DatabaseField(columnName = "thumbnailHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _thumbnailHref;
    @DatabaseField(columnName = "socialSharingUrl")
    private String _socialSharingUrl;
    @DatabaseField(columnName = "isUpgradePending")
    private boolean _isUpgradePending;

    private AtomicBoolean _hasLoadedPublication;

    private final Object _refreshEntitlementsLock;
    private final Object _refreshOffersLock;
    private final Object _purchaseLock;

    @DatabaseField(columnName = "department")
    private String _department;
    @DatabaseField(columnName = "authorUrl")
    private String _authorUrl;
    @DatabaseField(columnName = "productIds")
    private String _productIds;

    /**
     * Queries the cache and then the DB based on elementName
     * Only Article, Collection and Banner types are supported: returns null otherwise
     *
     * @param elementName Name to search by (databaseID)
     * @param modelType   Entity type to be looked for
     * @return an Article, Collection or Banner item from the cache or the DB, or null
     * @throws SQLException when the database query fails
     */
    public static ContentElement<?> queryById(String elementName, String modelType) throws SQLException {

        // The cache is checked first and the database only on a miss. A null modelType throws
        // NullPointerException here, from the String switch.
        ContentElement<?> element = queryByIdFromCache(elementName, modelType);

        if (element != null) {
            return element;
        }

        // the type determines the database object we need to load
        switch (modelType) {
            case "Article":
                // Each type's DAO access is serialized on that type's own lock, not on a shared
                // one.
                synchronized (Article.DATABASE_LOCK) {
                    // ORMLite returns null when no row has this id, so a miss in both the cache
                    // and the database returns null.
                    element = Article.getDao().queryForId(elementName);
                }
                break;
            case "Collection":
                synchronized (Collection.DATABASE_LOCK) {
                    element = Collection.getDao().queryForId(elementName);
                }
                break;
            case "Banner":
                synchronized (Banner.DATABASE_LOCK) {
                    element = Banner.getDao().queryForId(elementName);
                }
                break;
            default:
                element = null;
                break;
        }

        return element;
    }

    /**
     * No-argument constructor for instantiation by the ORM and the injection adapter; not to be used in application code.
     */
    /* package private */ ContentElement() {
        _hasLoadedPublication = new AtomicBoolean(false);
        _refreshEntitlementsLock = new Object();
        _refreshOffersLock = new Object();
        _purchaseLock = new Object();
    }

    /**
     * Creates a content element from the given ContentDescriptor instance.
     *
     * @param desc The ContentDescriptor from which to pull values and links; the element is initialized to the
     *             model state described by this ContentDescriptor
     */
    protected ContentElement(ContentDescriptor desc) {
        super(desc);

        _hasLoadedPublication = new AtomicBoolean(false);
        _refreshEntitlementsLock = new Object();
        _refreshOffersLock = new Object();
        _purchaseLock = new Object();

        _title = desc.title;
        _shortTitle = desc.shortTitle;
        _abstract = desc.longAbstract;
        _shortAbstract = desc.shortAbstract;
        _category = desc.category;
        _department = desc.department;
        _author = desc.author;
        _authorUrl = desc.authorUrl;
        _isAd = PrimitiveUtils.safeAssign(desc.isAd);

        // Product ids are stored as one comma-joined column, e.g. ["a","b"] becomes "a,b". An id
        // containing a comma would come back split in two.
        final String s = desc.productIds != null ? Joiner.on(',').join(desc.productIds) : null;

        _productIds = s;

        // Links are optional. A missing "thumbnail" or "socialShare" key leaves that field null.
        if (desc.links != null) {
            Map<String, LinkDescriptor> links = desc.links;

            if (links.containsKey("thumbnail")) {
                _thumbnailHref = new DynamicSizedImageHref(links.get("thumbnail"));
            }

            if (links.containsKey("socialShare")) {
                _socialSharingUrl = links.get("socialShare").href;
            }
        }

        _hasLoadedPublication.set(true);

    }

    /**
     * Update this ContentElement with another descriptor. Change detection is done by field based equality for the
     * model object fields (title, abstract, etc.) and for the thumbnail and social share links.
     */
    @Override
    public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object sender, EntityDescriptor descriptor, boolean suppressChangeSignal) {
        if (!(descriptor instanceof ContentDescriptor)) {
            throw new IllegalArgumentException("You must provide a ContentDescriptor to update a ContentElement");
        }

        ContentDescriptor cd = (ContentDescriptor) descriptor;

        List<PropertyChange<T>> changedProperties = null;

        // The write lock covers both the parent's update and the field updates below, so readers
        // never see a half-applied descriptor.
        _writeLock.lock();

        try {
            // always suppress the parent's change signal; all changes are dispatched together below
            changedProperties = super.updateWith(modificationKey, sender, descriptor, true);

            // A null descriptor field means no value and never clears a stored one. Only a
            // differing non-null value is recorded and applied.
            if (cd.title != null && !cd.title.equals(_title)) {
                changedProperties.add(new PropertyChange(this, "title", _title, cd.title, null));
                _title = cd.title;
            }
            if (cd.shortTitle != null && !cd.shortTitle.equals(_shortTitle)) {
                changedProperties.add(new PropertyChange(this, "shortTitle", _shortTitle, cd.shortTitle, null));
                _shortTitle = cd.shortTitle;
            }
            if (cd.longAbstract != null && !cd.longAbstract.equals(_abstract)) {
                changedProperties.add(new PropertyChange(this, "abstract", _abstract, cd.longAbstract, null));
                _abstract = cd.longAbstract;
            }
            if (cd.shortAbstract != null && !cd.shortAbstract.equals(_shortAbstract)) {
                changedProperties.add(new PropertyChange(this, "shortAbstract", _shortAbstract, cd.shortAbstract, null));
                _shortAbstract = cd.shortAbstract;
            }
            if (cd.category != null && !cd.category.equals(_category)) {
                changedProperties.add(new PropertyChange(this, "category", _category, cd.category, null));
                _category = cd.category;
            }
            if (cd.department != null && !cd.department.equals(_department)) {
                changedProperties.add(new PropertyChange(this, "department", _department, cd.department, null));
                _department = cd.department;
            }
            if (cd.author != null && !cd.author.equals(_author)) {
                changedProperties.add(new PropertyChange(this, "author", _author, cd.author, null));
                _author = cd.author;
            }
            if (cd.authorUrl != null && !cd.authorUrl.equals(_authorUrl)) {
                changedProperties.add(new PropertyChange(this, "authorUrl", _authorUrl, cd.authorUrl, null));
                _authorUrl = cd.authorUrl;
            }
            if (cd.isAd != null && _isAd != cd.isAd) {
                changedProperties.add(new PropertyChange(this, "isAd", _isAd, cd.isAd, null));
                _isAd = cd.isAd;
            }
            if (cd.productIds != null) {
                String s = Joiner.on(',').join(cd.productIds);
                if (!s.equals(_productIds)) {
                    // The old and new values are both reported as lists, not as the joined column
                    // string.
                    changedProperties.add(new PropertyChange(this, "productIds", getProductIds(), cd.productIds, null));
                    _productIds = s;
                }
            }

            if (cd.links != null) {
                Map<String, LinkDescriptor> links = cd.links;

                if (links.containsKey("thumbnail")) {
                    DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("thumbnail"));
                    if (!newValue.equals(_thumbnailHref)) {
                        changedProperties.add(new PropertyChange(this, "thumbnailHref", _thumbnailHref, newValue, null));
                        _thumbnailHref = newValue;
                    }
                }

                if (links.containsKey("socialShare")) {
                    String newValue = links.get("socialShare").href;
                    if (!newValue.equals(_socialSharingUrl)) {
                        changedProperties.add(new PropertyChange(this, "socialSharingUrl", _socialSharingUrl, newValue, null));
                        _socialSharingUrl = newValue;
                    }
                }
            }

            // Any recorded change, including the parent's, marks the element as needing to be
            // persisted again.
            if (!changedProperties.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            // The signal is dispatched after unlocking, so listeners run without the write lock
            // held. Nothing is sent when nothing changed or when the caller suppressed it.
            _writeLock.unlock();
            if (changedProperties != null && !changedProperties.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changedProperties);
            }
        }

        return changedProperties;
    }

    /**
     * Getter for the title property. The name of this property according to the EDS model is "title".
     */
    public String getTitle() {
        _readLock.lock();
        try {
            return _title;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Getter for the shortTitle property. The name of this property according to the EDS model is "shortTitle".
     */
    public String getShortTitle() {
        _readLock.lock();
        try {
            return _shortTitle;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Getter for the abstract property. The name of this property according to the EDS model is "abstract".
     */
    public String getAbstract() {
        _readLock.lock();
        try {
            return _abstract;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Getter for the shortAbstract property. The name of this property according to the EDS model is "shortAbstract".
     */
    public String getShortAbstract() {
        _readLock.lock();
        try {
            return _shortAbstract;

        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Getter for the category property. The name of this property according to the EDS model is "category".
     */
    public String getCategory() {
        _readLock.lock();
        try {
            return _category;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Getter for the department.<br/>
     * The name of this property according to the EDS model is "department"
     */
    public String getDepartment() {
        _readLock.lock();
        try {
            return _department;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Getter for the author property. The name of this property according to the EDS model is "author".
     */
    public String getAuthor() {
        _readLock.lock();
        try {
            return _author;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Getter for the thumbnail href property. The name of this property according to the EDS model is "thumbnailHref".
     *
     * @return the DynamicSizedImageHref with the thumbnail href
     */
    public DynamicSizedImageHref getDynamicThumbnailHref() {
        _readLock.lock();
        try {
            return _thumbnailHref;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isUpgradePending() {
        _readLock.lock();
        try {
            return _isUpgradePending;
        } finally {
            _readLock.unlock();
        }
    }


    /**
     * Returns a new list on every call, and null storage gives an empty list. A stored empty list
     * was joined to "", which splits back to [""], a list of one empty id.
     */
    public List<String> getProductIds() {

        List<String> s;
        _readLock.lock();
        try {
            if (_productIds != null) {
                s = Lists.newArrayList(Splitter.on(',').split(_productIds));
            } else {
                s = new ArrayList<String>();
            }
        } finally {
            _readLock.unlock();
        }

        return s;
    }

    /**
     * Needs an existing entitlement whose isEntitlement() is true. hasEntitlement only checks that
     * one exists.
     */
    public boolean isEntitled() {
        final Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds());

        return entitlement != null && entitlement.isEntitlement();
    }

    public boolean hasEntitlement() {
        return _entitlementService.getExistingEntitlement(getProductIds()) != null;
    }

    public RefreshEntitlementsOperation refreshEntitlements() {

        RefreshEntitlementsOperation op;

        // The lock makes the check and the start one step, so concurrent callers of this method do
        // not each create a refresh.
        synchronized (_refreshEntitlementsLock) {
            // check if there's already a refresh entitlements operation running: if so, return that operation
            Operation operation = getCurrentStateChangingOperation();
            if (operation instanceof RefreshEntitlementsOperation) {
                op = (RefreshEntitlementsOperation) operation;
            } else {
                // no refresh entitlement operation currently scheduled, so fetch the injected factory to create and
                // start the new operation
                operation = _operationFactory.createRefreshEntitlementsOperation(this);
                try {
                    operation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                op = (RefreshEntitlementsOperation) operation;
            }
        }


        return op;
    }

    /**
     * Any running RefreshOffersOperation among the current operations is returned instead of
     * starting a new one.
     */
    public RefreshOffersOperation refreshOffers() {
        synchronized (_refreshOffersLock) {
            // check if there's already a refresh offers operation running: if so, return that operation
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> operation : currentOperations.values()) {
                if (operation instanceof RefreshOffersOperation) {
                    return (RefreshOffersOperation) operation;
                }
            }

            // no refresh offer operation currently scheduled, so fetch the injected factory to create and
            // start the new operation
            final RefreshOffersOperation refreshOperation = _operationFactory.createRefreshOffersOperation(this);
            try {
                refreshOperation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }

            return refreshOperation;
        }
    }

    /**
     * @return the purchase operation
     */
    public PurchaseOperation purchase(String productId, DpsActivity activity) {

        PurchaseOperation op;
        synchronized (_purchaseLock) {
            // check if there's already a purchase operation running: if so, return that operation
            Operation operation = getCurrentStateChangingOperation();
            if (operation instanceof PurchaseOperation) {
                op = (PurchaseOperation) operation;
            } else {
                // no purchase operation currently scheduled, so fetch the injected factory to create and
                // start the new operation
                operation = _operationFactory.createPurchaseOperation(this, productId, activity);
                try {
                    operation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                op = (PurchaseOperation) operation;
            }
        }

        return op;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonInputStream) throws EntityDeliveryServiceParserException {
        // This class returns no descriptor; parsing comes only from a type that overrides this.
        return null;
    }

    @Override
    protected Dao<T, String> getInternalDao() throws SQLException {
        return null;
    }

    @Override
    protected Object getDatabaseLock() {
        DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from an Abstract class: ContentElement");
        // Returns null after logging, so synchronizing on this result here would throw
        // NullPointerException.
        return null;
    }

    /**
     * Queries the cache based on elementName
     * Only Article, Collection and Banner types are supported: returns null otherwise
     *
     * @param elementName Name to search by (databaseID)
     * @param modelType   Entity type to be looked for
     * @return an Article, Collection or Banner item from the cache or null
     */
    private static ContentElement<?> queryByIdFromCache(String elementName, String modelType) throws SQLException {
        // the type determines the cached object we need to load
        ContentElement<?> element;
        // Covers the same three types as queryById. Any other name gives null without consulting
        // the cache.
        switch (modelType) {
            case "Article":
                element = _modelObjectCache.get(Article.class, elementName);
                break;
            case "Collection":
                element = _modelObjectCache.get(Collection.class, elementName);
                break;
            case "Banner":
                element = _modelObjectCache.get(Banner.class, elementName);
                break;
            default:
                element = null;
                break;
        }

        return element;
    }
}
