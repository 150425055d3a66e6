/*
 * Sets PINNED on a collection and persists it, doing nothing when that flag is already set.
 */
package pl.evdedex.metro.operation.pinning;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Collection.PinState;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;

public class SetPinnedOperation extends Operation<OperationProgress> {
	final private Collection	_collection;
	private final String		_collectionId;

	@Override
	protected void doWork() throws Throwable {
		// A second run finds PINNED and neither logs nor writes, so repeating this step is
		// harmless.
		if (!_collection.isPinStateSet(PinState.PINNED)) {
			DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", PinState.PINNED, _collectionId);
			// As in the other state operations, the change is made under this operation's _key,
			// and persist follows only when the state actually changed.
			_collection.setPinState(_key, this, PinState.PINNED);
			_collection.persist();
		}
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

	public SetPinnedOperation(Collection collection) {
		super(true);
		_collection = collection;
		_collectionId = _collection.getId();
	}
}
