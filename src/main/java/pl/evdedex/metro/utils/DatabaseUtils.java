/*
 * Runs ordered queries and batch writes for collections, articles, shared resources, banners and
 * collection join rows. Each method holds the lock object of the model it touches, so its DAO work
 * does not interleave with other code that synchronizes on the same lock. Query methods sort by a
 * column the caller names. On SQLException they log the error and return null instead of throwing,
 * so callers must handle a null list. Batch writers skip null or empty input, run each element's
 * persist or unpersist inside the DAO's callBatchTasks, and log any failure as a warning.
 * persistContentElementsInBatch splits mixed elements by type and passes each group to the
 * matching writer.
 */
package pl.evdedex.metro.utils;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Banner;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.model.joins.CollectionElement;

/**
 * No fields are held, so the singleton only groups the helpers.
 */
@Singleton
public class DatabaseUtils {

    @Inject
    public DatabaseUtils() {
    }

    /**
     * Returns collections whose pinState value is not exactly equal to the given mask. This is a
     * whole-value comparison, not a bit test, so a row that holds this state combined with other
     * bits is still returned. A null pinState throws NullPointerException, which is not caught
     * here.
     */
    public List<Collection> getCollectionsWithoutPinState(Collection.PinState pinState, String columnName,
                                                          boolean ascending) {
        // Stays null if the query throws, and that null is what the caller receives.
        List<Collection> collections = null;

        synchronized (Collection.DATABASE_LOCK) {
            try {
                // columnName is passed straight to orderBy as a column name, and ascending picks
                // the sort direction.
                collections = Collection.getDao().queryBuilder().orderBy(columnName, ascending).where()
                        .ne("pinState", pinState.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getCollectionsWithoutPinState failed");
            }
        }

        return collections;
    }

    /**
     * Selects every collection whose downloadFlags value differs from the NOTHING mask. Rows whose
     * value equals NOTHING are left out.
     */
    public List<Collection> getPurgeableCollections(String columnName, boolean ascending) {
        List<Collection> collections = null;

        synchronized (Collection.DATABASE_LOCK) {
            try {
                collections = Collection.getDao().queryBuilder().orderBy(columnName, ascending).where()
                        .ne("downloadFlags", Collection.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableCollections failed");
            }
        }

        return collections;
    }

    /**
     * Same downloadFlags filter as getPurgeableCollections, applied to articles under the article
     * lock.
     */
    public List<Article> getPurgeableArticles(String columnName, boolean ascending) {
        List<Article> articles = null;

        synchronized (Article.DATABASE_LOCK) {
            try {
                articles = Article.getDao().queryBuilder().orderBy(columnName, ascending).where()
                        .ne("downloadFlags", Article.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableArticles failed");
            }
        }

        return articles;
    }

    /**
     * Same downloadFlags filter, applied to shared resources under their own lock.
     */
    public List<SharedResource> getPurgeableSharedResources(String columnName, boolean ascending) {
        List<SharedResource> sharedResources = null;

        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                sharedResources = SharedResource.getDao().queryBuilder().orderBy(columnName, ascending).where()
                        .ne("downloadFlags", SharedResource.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableSharedResources failed");
            }
        }

        return sharedResources;
    }

    /**
     * Uses exact equality with the PURGE_IN_PROGRESS mask, so a row whose downloadFlags hold that
     * bit together with other bits is not returned.
     */
    public List<Collection> getPurgeInProgressCollections(String columnName, boolean ascending) {
        List<Collection> collections = null;

        synchronized (Collection.DATABASE_LOCK) {
            try {
                collections = Collection.getDao().queryBuilder().orderBy(columnName, ascending).where()
                        .eq("downloadFlags", Collection.DownloadPart.PURGE_IN_PROGRESS.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressCollections failed");
            }
        }

        return collections;
    }

    /**
     * Same exact-equality filter as getPurgeInProgressCollections, for articles.
     */
    public List<Article> getPurgeInProgressArticles(String columnName, boolean ascending) {
        List<Article> articles = null;

        synchronized (Article.DATABASE_LOCK) {
            try {
                articles = Article.getDao().queryBuilder().orderBy(columnName, ascending).where()
                        .eq("downloadFlags", Article.DownloadPart.PURGE_IN_PROGRESS.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressArticles failed");
            }
        }

        return articles;
    }

    /**
     * Same exact-equality filter, for shared resources.
     */
    public List<SharedResource> getPurgeInProgressSharedResources(String columnName, boolean ascending) {
        List<SharedResource> sharedResources = null;

        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                sharedResources = SharedResource.getDao().queryBuilder().orderBy(columnName, ascending).where()
                        .eq("downloadFlags", SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressSharedResources failed");
            }
        }

        return sharedResources;
    }

    /**
     * Returns the join rows whose contentElementId matches the given element. The element must be
     * non-null: a null falls to getId() and throws NullPointerException, which the SQLException
     * handler does not catch.
     */
    public List<CollectionElement> getCollectionElementsWithContentElement(ContentElement contentElement) {
        List<CollectionElement> collectionElements = null;

        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                String queryString;

                // Collections are matched by entity id and every other element type by id, so join
                // rows must store the key in that same form for each kind.
                if (contentElement instanceof Collection) {
                    queryString = contentElement.getEntityId();
                } else {
                    queryString = contentElement.getId();
                }

                collectionElements = CollectionElement.getDao().queryBuilder().where()
                        .eq("contentElementId", queryString).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get collection elements");
            }
        }

        return collectionElements;
    }

    /**
     * Example: with entityId "e1" and articleIdExcluded "a1", the row (e1, a2, flags not NOTHING)
     * is returned. The row (e1, a1) is dropped for its id, and (e1, a3, flags NOTHING) is dropped
     * for its flags.
     */
    public List<Article> getOtherVersionArticles(String entityId, String articleIdExcluded) {
        List<Article> articles = null;

        synchronized (Article.DATABASE_LOCK) {
            try {
                articles = Article.getDao().queryBuilder().where()
                        .eq("entityId", entityId).and()
                        .ne("id", articleIdExcluded).and()
                        .ne("downloadFlags", Article.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getOtherVersionArticles failed");
            }
        }

        return articles;
    }

    /**
     * The parameter must be a LinkedList because the loop uses descendingIterator.
     */
    public void persistCollectionElementsInBatch(final LinkedList<CollectionElement> collectionElements) {
        if (collectionElements != null && !collectionElements.isEmpty()) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    CollectionElement.getDao().callBatchTasks(new Callable() {
                        public Object call() throws SQLException {
                            // Walks the list from last to first, so for [a, b, c] the persist
                            // calls run c, b, a.
                            Iterator x = collectionElements.descendingIterator();
                            while (x.hasNext()) {
                                CollectionElement e = (CollectionElement) x.next();
                                e.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    // Any exception, including one thrown by persist, is logged here and never
                    // reaches the caller. The caller therefore cannot tell whether the batch
                    // succeeded.
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionElementsInBatch failed");
                }
            }
        }
    }

    /**
     * Accepts any List, since it only iterates forward; unpersist runs in list order.
     */
    public void unPersistCollectionElementsInBatch(final List<CollectionElement> collectionElements) {
        if (collectionElements != null && !collectionElements.isEmpty()) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    CollectionElement.getDao().callBatchTasks(new Callable() {
                        public Object call() throws SQLException {
                            Iterator x = collectionElements.iterator();
                            while (x.hasNext()) {
                                CollectionElement e = (CollectionElement) x.next();
                                e.unpersist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "unPersistCollectionElementsInBatch failed");
                }
            }
        }
    }

    /**
     * Same pattern as persistCollectionElementsInBatch, for articles, last element first, under
     * the article lock.
     */
    public void persistArticlesInBatch(final LinkedList<Article> articles) {
        if (articles != null && !articles.isEmpty()) {
            synchronized (Article.DATABASE_LOCK) {
                try {
                    Article.getDao().callBatchTasks(new Callable() {
                        public Object call() throws SQLException {
                            Iterator x = articles.descendingIterator();
                            while (x.hasNext()) {
                                Article e = (Article) x.next();
                                e.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistArticlesInBatch failed");
                }
            }
        }
    }

    /**
     * Same pattern for collections, last element first, under the collection lock.
     */
    public void persistCollectionsInBatch(final LinkedList<Collection> collections) {
        if (collections != null && !collections.isEmpty()) {
            synchronized (Collection.DATABASE_LOCK) {
                try {
                    Collection.getDao().callBatchTasks(new Callable() {
                        public Object call() throws SQLException {
                            Iterator x = collections.descendingIterator();
                            while (x.hasNext()) {
                                Collection e = (Collection) x.next();
                                e.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionsInBatch failed");
                }
            }
        }
    }

    /**
     * Same pattern for banners, last element first, under the banner lock.
     */
    public void persistBannersInBatch(final LinkedList<Banner> banners) {
        if (banners != null && !banners.isEmpty()) {
            synchronized (Banner.DATABASE_LOCK) {
                try {
                    Banner.getDao().callBatchTasks(new Callable() {
                        public Object call() throws SQLException {
                            Iterator x = banners.descendingIterator();
                            while (x.hasNext()) {
                                Banner e = (Banner) x.next();
                                e.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistBannersInBatch failed");
                }
            }
        }
    }

    /**
     * Groups mixed elements by type, keeping their relative order within each group, then persists
     * each group with its own typed batch writer.
     */
    public void persistContentElementsInBatch(List<ContentElement> contentElements) {
        if (contentElements != null && !contentElements.isEmpty()) {
            LinkedList<Article> articleList = new LinkedList<>();
            LinkedList<Collection> collectionList = new LinkedList<>();
            LinkedList<Banner> bannerList = new LinkedList<>();

            // Each element goes into the list of the first check it passes, in the order Article,
            // Collection, Banner.
            for (ContentElement element : contentElements) {
                if (element instanceof Article) {
                    articleList.add((Article) element);
                } else if (element instanceof Collection) {
                    collectionList.add((Collection) element);
                } else if (element instanceof Banner) {
                    bannerList.add((Banner) element);
                } else {
                    // Elements of any other type are logged and dropped without being persisted.
                    DpsLog.w(DpsLogCategory.DATABASE, "persistContentElementsInBatch unrecognized ContentElement type");
                }
            }

            // Runs three separate batches, each under its own lock, not one combined batch. A
            // failure in one batch is logged inside that writer and does not stop the others. An
            // empty group returns at that writer's guard, so input [article, banner] runs only the
            // article and banner batches.
            persistArticlesInBatch(articleList);
            persistCollectionsInBatch(collectionList);
            persistBannersInBatch(bannerList);
        }
    }
}
