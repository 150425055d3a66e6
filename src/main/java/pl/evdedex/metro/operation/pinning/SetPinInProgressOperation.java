/*
 * Sets PIN_IN_PROGRESS on a collection and persists it, but leaves a collection that is already
 * PINNED untouched.
 */
package pl.evdedex.metro.operation.pinning;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Collection.PinState;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;

public class SetPinInProgressOperation extends Operation<OperationProgress> {
	final private Collection	_collection;
	private final String		_collectionId;

	@Override
	protected void doWork() throws Throwable {
		// Because of this check, rerunning the step never moves a pinned collection back to in
		// progress, and nothing is logged or written.
		if (!_collection.isPinStateSet(PinState.PINNED)) {
			DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", PinState.PIN_IN_PROGRESS,
					_collectionId);
			// The state change is tied to this operation's _key and to the operation itself, and
			// persist follows so the stored collection carries the new flag.
			_collection.setPinState(_key, this, PinState.PIN_IN_PROGRESS);
			_collection.persist();
		}
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

	public SetPinInProgressOperation(Collection collection) {
		// All four state-changing operations pass true here, while the chunk-fetching operation
		// passes false.
		super(true);
		_collection = collection;
		_collectionId = _collection.getId();
	}
}
