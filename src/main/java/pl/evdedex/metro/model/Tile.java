/*
 * Stores one tile as an ORMLite row that is unique per pair of article and index, holding the
 * serialized TileData and an installed flag. setInstalled clears _persisted when the flag changes,
 * and persist then writes the row once under DATABASE_LOCK until the next change. Operation
 * tracking and key checks are passed to an OperationOwnerDelegate.
 */
package pl.evdedex.metro.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.metro.articlemodel.TileData;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationOwner;
import pl.evdedex.metro.operation.OperationOwnerDelegate;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.persistence.Persistent;
import pl.evdedex.metro.utils.ModificationKey;

/**
 * One tile (page) of an article, identified by the article and the tile's index.
 */
@DatabaseTable
public class Tile implements OperationOwner, Persistent {
    /**
     * Created on the first getDao call and shared by all tiles.
     */
    static Dao<Tile, Integer> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    @Inject static PersistenceManager _persistenceManager;

    /**
     * The database assigns this id. It stays 0 until the row is first created, so createOrUpdate
     * inserts new tiles.
     */
    @DatabaseField(generatedId = true) private int _id;
    /**
     * A foreign field: a tile loaded from the database holds an Article object that carries only
     * its id.
     */
    @DatabaseField(columnName = "articleId", foreign = true, uniqueCombo = true) private Article _article;
    @DatabaseField(columnName = "index", uniqueCombo = true) private int _index;
    @DatabaseField(columnName = "tileData", dataType = DataType.SERIALIZABLE) private TileData _tileData;
    @DatabaseField(columnName = "isInstalled") private boolean _isInstalled;

    /**
     * A plain field, read and set without synchronization.
     */
    private boolean _hasPostConstructed = false;
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    /**
     * False for tiles built from TileData, so their first persist creates the row.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);

    public static Dao<Tile, Integer> getDao() throws SQLException {
        if (_dao == null) _dao = _persistenceManager.createDao(Tile.class, Integer.class);
        return _dao;
    }

    /**
     * Rows loaded from the database start as persisted.
     */
    Tile() {
        _persisted.set(true);
    }

    public Tile(TileData tileData, Article article) {
        _tileData = tileData;
        _article = article;
        // Copied from tileData so that the unique index column matches the tile's data.
        _index = tileData.index;
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
    }

    public TileData getTileData() {
        return _tileData;
    }

    public boolean isInstalled() {
        return _isInstalled;
    }

    public void setInstalled(boolean isInstalled) {
        // Marks the row dirty only on a real change, which avoids needless writes.
        if (_isInstalled != isInstalled) {
            _isInstalled = isInstalled;
            _persisted.set(false);
        }
    }

    public void persist() throws SQLException {
        // getAndSet lets only one caller claim the write. A change made during the write clears
        // the flag again, so the next persist writes again. On failure the flag is reset so that a
        // retry writes.
        if (!_persisted.getAndSet(true)) {
            try {
                synchronized (DATABASE_LOCK) {
                    getDao().createOrUpdate(this);
                }
            } catch (SQLException e) {
                _persisted.set(false);
                throw e;
            }
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
}
