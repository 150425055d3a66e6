package pl.evdedex.metro.model;

import java.sql.SQLException;

import pl.evdedex.metro.operation.OperationOwner;
import pl.evdedex.metro.utils.ModificationKey;

/**
 * Content with files on disk that the purge may delete when it has not been used for a while.
 * Its files live in folders named by its local storage id.
 */
public interface Purgeable extends OperationOwner {
    String getId();

    String getLocalStorageId();

    long getLastAccessedTime();

    void setLastAccessedTime(ModificationKey key, long time);

    void persist() throws SQLException;
}
