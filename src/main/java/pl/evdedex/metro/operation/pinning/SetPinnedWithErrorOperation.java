/*
 * Records that pinning a collection failed by setting PINNED_WITH_ERROR and persisting it.
 * PinCollectionOperationList treats that state like NONE, so a later pin request runs its first
 * step again.
 */
package pl.evdedex.metro.operation.pinning;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Collection.PinState;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;

public class SetPinnedWithErrorOperation extends Operation<OperationProgress> {
	final private Collection	_collection;
	private final String		_collectionId;

	@Override
	protected void doWork() throws Throwable {
		// When the flag is already set, the operation neither logs nor persists, so repeated
		// failures cause no extra writes.
		if (!_collection.isPinStateSet(PinState.PINNED_WITH_ERROR)) {
			DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", PinState.PINNED_WITH_ERROR,
					_collectionId);
			// The change is made under this operation's _key, and persist follows it directly.
			_collection.setPinState(_key, this, PinState.PINNED_WITH_ERROR);
			_collection.persist();
		}
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

	public SetPinnedWithErrorOperation(Collection collection) {
		super(true);
		_collection = collection;
		_collectionId = _collection.getId();
	}
}
