/*
 * Loads the remaining pages of a collection's leading chunk one at a time until the chunk reports
 * itself complete. Each pass starts a load-more operation for the next page, blocks until it
 * finishes, and then re-reads the leading chunk from the collection rather than keeping the old
 * reference. A failed page ends the whole operation with an exception.
 */
package pl.evdedex.metro.operation.pinning;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.OperationState;
import pl.evdedex.metro.operation.collection.CollectionLoadMoreElementsOperation;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk.LoadMoreOption;

public class PinCollectionPagedChunksOperation extends Operation<OperationProgress> {
	private final Collection	_collection;
	private final String	_collectionId;

	@Override
	protected void doWork() throws Throwable {
		ISignalingPagedChunk leadingChunk = _collection.getLeadingChunk();
		// If the chunk is already complete, no page is fetched and only the final log line is
		// written.
		while (!leadingChunk.isComplete()) {
			// Checked once per page, so the operation can stop between page loads but not inside
			// one.
			checkForInterruption();

			DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s",
					leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);
			final CollectionLoadMoreElementsOperation op = _collection.loadMoreElements(leadingChunk,
					LoadMoreOption.NEXT);
			// Pages are fetched strictly one after another: the next request starts only after
			// this one has finished.
			op.waitForCompletion();

			if (op.getState() == OperationState.FAILED) {
				Throwable throwable = op.getThrowable();
				// The page operation's own throwable is rethrown when present; otherwise a generic
				// Exception names the collection.
				throw throwable != null ? throwable : new Exception("Failed to fetch the next page of collection "
						+ _collectionId);
			}

			leadingChunk = _collection.getLeadingChunk();
		}
		DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Finished fetching pages for collection %s", leadingChunk.currentSize(),
				leadingChunk.totalSize(), _collectionId);
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

	public PinCollectionPagedChunksOperation(Collection collection) {
		super(false);
		_isCancelable = true;
		_isPausable = true;
		_collection = collection;
		// The id is read once here and reused by the log lines and getThreadDescription.
		_collectionId = _collection.getId();
	}
}
