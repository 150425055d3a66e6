/*
 * Sets a collection's pin state to NONE and then persists the collection, so the stored pin flags
 * are cleared along with the in-memory ones. The collection id is read once in the constructor and
 * reused as the worker thread's description.
 */
package pl.evdedex.metro.operation.pinning;

import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;

public class ClearPinFlagsOperation extends Operation<OperationProgress> {

	//--------------------------------------------------------------------------------------------
	// Private fields
	//--------------------------------------------------------------------------------------------

	private final Collection _collection;
	private final String _collectionId;

	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------

	public ClearPinFlagsOperation(Collection collection) {
		super(true);
		_collection = collection;
		_collectionId = _collection.getId();
	}

	@Override
	protected void doWork() throws Throwable {
		// Changing the pin state only updates the object in memory; the persist call that follows
		// is what stores it, so dropping that call would leave the stored flags pinned.
		_collection.setPinState(_key, this, Collection.PinState.NONE);
		_collection.persist();
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

}
