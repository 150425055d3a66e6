/*
 * Describes pinning a collection as an ordered array of four steps for OperationList: mark the
 * collection in progress, fetch its paged chunks, download its elements, then mark it pinned. Each
 * step's needsToPerformOperation reads the collection's pin state when asked. The first step runs
 * only from NONE or PINNED_WITH_ERROR, and the last three only while PIN_IN_PROGRESS is set. The
 * injected OperationFactory must be present before the third step submits.
 */
package pl.evdedex.metro.operation.pinning;

import javax.inject.Inject;

import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Collection.PinState;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationList;
import pl.evdedex.metro.operation.OperationProgress;

public class PinCollectionOperationList extends OperationList {
	@Inject
	OperationFactory	_operationFactory;
	private final CollectionElement	_collectionElement;
	private final Collection		_collection;

	public PinCollectionOperationList(CollectionElement collectionElement, Collection collection) {
		_collectionElement = collectionElement;
		_collection = collection;
	}

	public Collection getCollection() {
		return _collection;
	}

	@Override
	protected OperationListItem[] getItems() {
		return new OperationListItem[] { new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				// A collection that earlier ended with PINNED_WITH_ERROR is treated like one never
				// pinned, so this step runs again.
				return _collection.isPinStateSet(PinState.NONE) || _collection.isPinStateSet(PinState.PINNED_WITH_ERROR);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _collection.getOrCreateSetPinInProgressOperation();
				op.resume();
				return op;
			}
		}, new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				// The last three steps share this PIN_IN_PROGRESS test, so each is skipped once
				// the collection has left that state.
				return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _collection.getOrCreatePinPagedChunksOperation();
				op.resume();
				return op;
			}
		}, new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				// Unlike the other steps, this operation is built anew by the factory on every
				// submit and is started rather than resumed.
				Operation op = _operationFactory
						.createCollectionElementsDownloadOperationBucket(_collectionElement, _collection);
				op.start();
				return op;
			}
		}, new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _collection.getOrCreateSetPinnedOperation();
				op.resume();
				return op;
			}
		} };
	}

	@Override
	public String getThreadDescription() {
		// The collection's name, not its id, labels this list's thread.
		return _collection.getName();
	}
}
