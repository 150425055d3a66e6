package pl.evdedex.metro.operation.purge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.PagedChunk;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.model.joins.ArticleSharedResource;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.utils.DatabaseUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Decides which downloaded content may be deleted, and deletes it.
 * <p/>
 * Content in use holds purge blockers: views hold transient ones, pins persistent ones (a pin is
 * also kept in the database, so pinned collections, their articles and those articles' shared
 * resources are never purged, also after a restart). Content is purgeable when it has no blocker,
 * is not pinned and was last accessed more than PURGE_AGE_MILLIS ago; content whose purge was
 * interrupted is purged in any case unless blocked. A purge pass runs, oldest first, whenever
 * content loses its last blocker, unless purge operation blockers hold purging back; removing the
 * last of those runs a pass.
 */
@Singleton
public class PurgeManager {

    static final long PURGE_AGE_MILLIS = TimeUnit.DAYS.toMillis(7);
    private static final String ORDER_COLUMN = "lastAccessedTime";

    private final OperationFactory _operationFactory;
    private final DatabaseUtils _databaseUtils;
    private final BackgroundExecutor _backgroundExecutor;
    /** Passes run one at a time. */
    private final Executor _purgeExecutor = Executors.newSingleThreadExecutor(ThreadUtils.getNamedThreadFactory("PurgeManager"));

    /** Purgeable key to its blockers; a blocker is held as [blocker, persistent]. */
    private final Map<String, Set<List<Object>>> _blockers = new HashMap<String, Set<List<Object>>>();
    /** Article key to the keys of its shared resources. */
    private final Map<String, Set<String>> _sharedResourceKeys = new HashMap<String, Set<String>>();
    private final Set<Object> _purgeOperationBlockers = new HashSet<Object>();

    @Inject
    public PurgeManager(OperationFactory operationFactory, DatabaseUtils databaseUtils, BackgroundExecutor backgroundExecutor) {
        _operationFactory = operationFactory;
        _databaseUtils = databaseUtils;
        _backgroundExecutor = backgroundExecutor;
    }

    //---------------------------------------------------------------------
    // Blockers
    //---------------------------------------------------------------------

    public void registerPurgeBlocker(Purgeable purgeable, Object blocker, boolean persistent) {
        synchronized (_blockers) {
            String key = key(purgeable);
            Set<List<Object>> blockers = _blockers.get(key);
            if (blockers == null) {
                blockers = new HashSet<List<Object>>();
                _blockers.put(key, blockers);
            }
            blockers.add(blockerEntry(blocker, persistent));
        }
    }

    /**
     * Runs on the purge thread, and the content stays blocked until its new access time is stored,
     * so that no pass in between takes it for old content.
     * @param updateAccessedTime True to record now as the content's last access
     */
    public void unregisterPurgeBlocker(final Purgeable purgeable, final Object blocker, final boolean persistent, final boolean updateAccessedTime) {
        _purgeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String key = key(purgeable);
                List<Object> entry = blockerEntry(blocker, persistent);
                synchronized (_blockers) {
                    if (_blockers.get(key) == null || !_blockers.get(key).contains(entry)) {
                        return;
                    }
                }
                if (updateAccessedTime) {
                    runAndWait(_operationFactory.createUpdateAccessedTimeOperation(purgeable, System.currentTimeMillis()));
                }
                boolean unblocked;
                synchronized (_blockers) {
                    Set<List<Object>> blockers = _blockers.get(key);
                    blockers.remove(entry);
                    unblocked = blockers.isEmpty();
                    if (unblocked) {
                        _blockers.remove(key);
                    }
                }
                if (updateAccessedTime || unblocked) {
                    purge();
                }
            }
        });
    }

    /**
     * Records the article's current shared resources: they are blocked while the article is.
     * @param purge True to run a purge pass afterwards
     */
    public void updateSharedResourcePurgeBlockers(Article article, boolean purge) {
        Set<String> keys = new HashSet<String>();
        for (ArticleSharedResource articleSharedResource : article.getArticleSharedResources()) {
            keys.add(key(articleSharedResource.getSharedResource()));
        }
        synchronized (_blockers) {
            _sharedResourceKeys.put(key(article), keys);
        }
        if (purge) {
            schedulePurge();
        }
    }

    /** Holds purge passes back until the blocker is removed. */
    public void addPurgeOperationBlocker(Object blocker) {
        synchronized (_purgeOperationBlockers) {
            _purgeOperationBlockers.add(blocker);
        }
    }

    public void removePurgeOperationBlocker(Object blocker) {
        boolean unblocked;
        synchronized (_purgeOperationBlockers) {
            unblocked = _purgeOperationBlockers.remove(blocker) && _purgeOperationBlockers.isEmpty();
        }
        if (unblocked) {
            schedulePurge();
        }
    }

    //---------------------------------------------------------------------
    // Purging
    //---------------------------------------------------------------------

    private void schedulePurge() {
        _purgeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                purge();
            }
        });
    }

    /** One pass over all downloaded content; runs on the purge thread. */
    private void purge() {
        synchronized (_purgeOperationBlockers) {
            if (!_purgeOperationBlockers.isEmpty()) {
                return;
            }
        }
        Set<String> pinned = getPinnedKeys();
        long purgeBefore = System.currentTimeMillis() - PURGE_AGE_MILLIS;
        List<Purgeable> candidates = new ArrayList<Purgeable>();
        addAll(candidates, _databaseUtils.getPurgeableCollections(ORDER_COLUMN, true));
        addAll(candidates, _databaseUtils.getPurgeableArticles(ORDER_COLUMN, true));
        addAll(candidates, _databaseUtils.getPurgeableSharedResources(ORDER_COLUMN, true));
        Set<String> interrupted = new HashSet<String>();
        addKeys(interrupted, _databaseUtils.getPurgeInProgressCollections(ORDER_COLUMN, true));
        addKeys(interrupted, _databaseUtils.getPurgeInProgressArticles(ORDER_COLUMN, true));
        addKeys(interrupted, _databaseUtils.getPurgeInProgressSharedResources(ORDER_COLUMN, true));

        long bytesPurged = 0;
        for (Purgeable purgeable : candidates) {
            String key = key(purgeable);
            if (pinned.contains(key) || isBlocked(key)
                    || (!interrupted.contains(key) && purgeable.getLastAccessedTime() >= purgeBefore)) {
                continue;
            }
            AbstractPurgeOperation operation = _operationFactory.createPurgeOperation(purgeable);
            if (runAndWait(operation)) {
                bytesPurged += operation.getBytesPurged();
            }
        }
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Purge pass done, %d bytes purged", bytesPurged);
    }

    /** Keys of pinned collections, the content in them and those articles' shared resources. */
    private Set<String> getPinnedKeys() {
        Set<String> keys = new HashSet<String>();
        List<Collection> pinnedCollections = _databaseUtils.getCollectionsWithoutPinState(Collection.PinState.NONE, ORDER_COLUMN, true);
        if (pinnedCollections == null) {
            return keys;
        }
        for (Collection collection : pinnedCollections) {
            keys.add(key(collection));
            if (collection.getChunks() == null) {
                continue;
            }
            for (PagedChunk chunk : collection.getChunks().getChunks()) {
                for (CollectionElement element : chunk.getElementsClone()) {
                    Object content = element.getContentElement();
                    if (content instanceof Purgeable) {
                        keys.add(key((Purgeable) content));
                    }
                    if (content instanceof Article) {
                        for (ArticleSharedResource articleSharedResource : ((Article) content).getArticleSharedResources()) {
                            keys.add(key(articleSharedResource.getSharedResource()));
                        }
                    }
                }
            }
        }
        return keys;
    }

    /** Blocked itself, or a shared resource of a blocked article. */
    private boolean isBlocked(String key) {
        synchronized (_blockers) {
            if (_blockers.containsKey(key)) {
                return true;
            }
            for (Map.Entry<String, Set<String>> entry : _sharedResourceKeys.entrySet()) {
                if (entry.getValue().contains(key) && _blockers.containsKey(entry.getKey())) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean runAndWait(Operation<?> operation) {
        try {
            operation.start(_backgroundExecutor);
            operation.waitForCompletion();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.FILE_PURGE, e, "Purge step failed: %s", operation.getThreadDescription());
            return false;
        }
        return operation.getThrowable() == null;
    }

    private static void addAll(List<Purgeable> list, List<? extends Purgeable> purgeables) {
        if (purgeables != null) {
            list.addAll(purgeables);
        }
    }

    private static void addKeys(Set<String> keys, List<? extends Purgeable> purgeables) {
        if (purgeables != null) {
            for (Purgeable purgeable : purgeables) {
                keys.add(key(purgeable));
            }
        }
    }

    private static String key(Purgeable purgeable) {
        return purgeable.getClass().getSimpleName() + ":" + purgeable.getId();
    }

    private static List<Object> blockerEntry(Object blocker, boolean persistent) {
        return Arrays.<Object>asList(blocker, persistent);
    }
}
