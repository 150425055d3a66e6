package pl.evdedex.metro.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.Entitlement;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Banner;
import pl.evdedex.metro.model.CardTemplate;
import pl.evdedex.metro.model.Entity;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Layout;
import pl.evdedex.metro.model.PagedChunk;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.model.Tile;
import pl.evdedex.metro.model.joins.ArticleSharedResource;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.LayoutCardTemplate;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.model.preflight.MasterAccount;

/**
 * The app's SQLite database through ORMLite. It holds one table per persisted model class, and every
 * DAO it hands out shares the ModelObjectCache. The database is a copy of what the servers deliver,
 * so a schema upgrade drops and recreates the tables.
 */
@Singleton
public class PersistenceManager {
    private static final String DATABASE_NAME = "metro.db";
    private static final int DATABASE_VERSION = 1;

    private static final Class<?>[] TABLES = {
            Publication.class, Collection.class, Article.class, Banner.class, Layout.class, CardTemplate.class,
            SharedResource.class, Tile.class, PagedChunk.class, CollectionElement.class, LayoutCardTemplate.class,
            UnversionedReference.class, ArticleSharedResource.class, MasterAccount.class, Entitlement.class
    };

    private final ModelObjectCache _modelObjectCache;
    private final OrmLiteSqliteOpenHelper _helper;

    @Inject
    public PersistenceManager(ModelObjectCache modelObjectCache) {
        _modelObjectCache = modelObjectCache;
        _helper = new OrmLiteSqliteOpenHelper(MainApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
                createTables(connectionSource);
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
                for (Class<?> table : TABLES) {
                    try {
                        TableUtils.dropTable(connectionSource, table, true);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to drop the table of %s", table.getSimpleName());
                    }
                }
                createTables(connectionSource);
            }
        };
        // ORMLite resolves the foreign Entity fields of UnversionedReference through the DAO of the
        // entity base class; with the cache it finds the live entities.
        try {
            DaoManager.<Dao<Entity, ?>, Entity>createDao(_helper.getConnectionSource(), Entity.class).setObjectCache(_modelObjectCache);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to create the Entity DAO");
        }
    }

    private static void createTables(ConnectionSource connectionSource) {
        for (Class<?> table : TABLES) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, table);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to create the table of %s", table.getSimpleName());
            }
        }
    }

    /**
     * The DAO of the class's table: one DAO per class, with the shared object cache.
     */
    public <T, ID> Dao<T, ID> createDao(Class<T> clazz) throws SQLException {
        Dao<T, ID> dao = DaoManager.createDao(_helper.getConnectionSource(), clazz);
        dao.setObjectCache(_modelObjectCache);
        return dao;
    }

    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
        return createDao(clazz);
    }

    /**
     * The DAO of the named table. SQLite matches table names regardless of case, so the class's own
     * table under another case gets the class's DAO.
     */
    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, String tableName) throws SQLException {
        ConnectionSource connectionSource = _helper.getConnectionSource();
        if (tableName.equalsIgnoreCase(DatabaseTableConfig.extractTableName(connectionSource.getDatabaseType(), clazz)))
            return createDao(clazz);

        DatabaseTableConfig<T> config = DatabaseTableConfig.fromClass(connectionSource, clazz);
        config.setTableName(tableName);
        Dao<T, ID> dao = DaoManager.createDao(connectionSource, config);
        dao.setObjectCache(_modelObjectCache);
        return dao;
    }

    /**
     * Deletes every row of the class's table and forgets its cached objects.
     */
    public <T> void clearTable(Class<T> clazz) throws SQLException {
        TableUtils.clearTable(_helper.getConnectionSource(), clazz);
        _modelObjectCache.clear(clazz);
    }
}
