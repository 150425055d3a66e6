/*
 * Moves pinning from an old collection to a new one as three steps. It clears the old collection's
 * pin flags, pins the new collection through PinManager, and then unpins the old one. Each step
 * reports that it must run, so the array order alone sets the sequence.
 */
package pl.evdedex.metro.operation.pinning;

import javax.inject.Inject;

import pl.evdedex.metro.collectionview.pinning.PinManager;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationList;
import pl.evdedex.metro.operation.OperationProgress;

public class UpdatePinnedCollectionOperationList extends OperationList {
	@Inject
	PinManager				_pinManager;
	private final CollectionElement	_collectionElement;
	private final Collection		_newCollection;
	private final Collection		_oldCollection;


	public UpdatePinnedCollectionOperationList(CollectionElement collectionElement, Collection newCollection,
			Collection oldCollection) {
		_collectionElement = collectionElement;
		_newCollection = newCollection;
		_oldCollection = oldCollection;
	}

	@Override
	protected OperationListItem[] getItems() {
		return new OperationListItem[] { new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				return true;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				// Only the old collection is touched here; the new one is not changed until the
				// next step.
				Operation op = _oldCollection.getOrCreateClearPinFlagsOperation();
				op.resume();
				return op;
			}
		}, new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				return true;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				// PinManager returns the operation that tracks the pin, and the list follows that
				// operation as this step's result.
				return _pinManager.pinCollection(_collectionElement, _newCollection);
			}

			// A failed pin of the new collection does not stop unpinning the old one
			@Override
			public boolean isFailureTerminal() {
				return false;
			}
		}, new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				return true;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				// Runs after the pin step, whatever the pin's outcome.
				return _pinManager.unpinCollection(_oldCollection);
			}
		} };
	}

	@Override
	public String getThreadDescription() {
		// The thread is labelled with the new collection's name, not the old one's.
		return _newCollection.getName();
	}
}
