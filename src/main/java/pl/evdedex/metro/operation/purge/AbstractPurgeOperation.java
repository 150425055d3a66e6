/*
 * Common base for purge operations: each subclass names the item it purges and reports the total
 * its deletions returned.
 */
package pl.evdedex.metro.operation.purge;

import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;

public abstract class AbstractPurgeOperation extends Operation<OperationProgress> {

    protected AbstractPurgeOperation(boolean isStateChanging) {
        super(isStateChanging);
        // Every purge starts out cancelable, so callers may stop it between steps.
        _isCancelable = true;
    }
    
    abstract long getBytesPurged();
    
    abstract Purgeable getPurgeable();
    
}
