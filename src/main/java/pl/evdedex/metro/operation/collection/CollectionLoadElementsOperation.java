package pl.evdedex.metro.operation.collection;

import pl.evdedex.metro.collectionview.controller.LoadAt;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.operation.Operation;

/**
 * Loads the elements of a collection around the given position (a found element or an entity)
 * from the delivery service into the collection's chunks.
 */
public class CollectionLoadElementsOperation extends Operation<Void> {
    private final Collection _collection;
    private final LoadAt _loadAt;

    public CollectionLoadElementsOperation(Collection collection, LoadAt loadAt) {
        super(true);
        _collection = collection;
        _loadAt = loadAt;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.MODEL, "Loading elements of collection %s at %s %s", _collection.getId(), _loadAt.getType(), _loadAt.getEntityName());
        _collection.loadAtSync(_loadAt);
    }

    @Override
    public String getThreadDescription() {
        return _collection.getId();
    }
}
