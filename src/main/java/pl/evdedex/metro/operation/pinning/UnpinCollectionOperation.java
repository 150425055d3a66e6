/*
 * Unpins a collection. It clears and persists its pin state, then releases the purge blockers
 * registered for the collection on each Purgeable element of its chunks and on the collection
 * itself. While it releases them, the operation is registered with addPurgeOperationBlocker. The
 * finally block removes that registration even if a release throws.
 */
package pl.evdedex.metro.operation.pinning;

import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Collection.PinState;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.PagedChunk;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.purge.PurgeManager;

public class UnpinCollectionOperation extends Operation<OperationProgress> {
	@Inject
	PurgeManager			_purgeManager;
	private final Collection	_collection;
	private final String	_collectionId;

	@Override
	protected void doWork() throws Throwable {
		DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
		// State is cleared and persisted before any blocker is released, so an exception during
		// release still leaves the collection stored as NONE.
		_collection.setPinState(_key, this, PinState.NONE);
		_collection.persist();
		_purgeManager.addPurgeOperationBlocker(this);
		try {

		// Release the purge blockers the collection holds on its elements
		List<PagedChunk> chunks = _collection.getChunks().getChunks();
		for (PagedChunk chunk : chunks) {
			List<CollectionElement> collectionElements = chunk.getElementsClone();
			for (CollectionElement collectionElement : collectionElements) {
				ContentElement contentElement = collectionElement.getContentElement();
				// Elements whose content is not Purgeable are skipped.
				if (contentElement instanceof Purgeable) {
					_purgeManager.unregisterPurgeBlocker((Purgeable)contentElement, _collection, true, false);
				}
			}
		}

		// Last, the collection's blocker on itself is released, with the same owner and flags used
		// for its elements.
		_purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);
		} finally {
		_purgeManager.removePurgeOperationBlocker(this);
		}
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}
	
	public UnpinCollectionOperation(Collection collection) {
		super(true);
		_collection = collection;
		_collectionId = _collection.getId();
	}
}
