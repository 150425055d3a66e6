/*
 * Records a new last accessed time on any purgeable item and persists it, logging the item's type,
 * the time and its id. The time is fixed when the operation is built, so a late run writes that
 * value, not the time at which it runs.
 */
package pl.evdedex.metro.operation.purge;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.operation.Operation;

public class UpdateAccessedTimeOperation extends Operation<Void> {

    private final Purgeable _purgeable;
    private final long _lastAccessedTime;
    
    public UpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime) {
        super(true);
        _purgeable = purgeable;
        _lastAccessedTime = lastAccessedTime;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", 
                _purgeable.getClass().getSimpleName(), _lastAccessedTime, _purgeable.getId());
        // The time is set before persist, so the stored record carries the new value.
        _purgeable.setLastAccessedTime(_key, _lastAccessedTime);
        _purgeable.persist();
    }

    @Override
    public String getThreadDescription() {
        return _purgeable.getId();
    }
    
}
