package pl.evdedex.metro.operation.collection;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;

/**
 * Loads the next or previous page of a paged chunk from the delivery service. The chunk is the
 * owner, so this operation's key lets it add the page.
 */
public class CollectionLoadMoreElementsOperation extends Operation<Void> {
    private final ISignalingPagedChunk _elements;
    private final ISignalingPagedChunk.LoadMoreOption _option;

    public CollectionLoadMoreElementsOperation(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option) {
        super(true);
        _elements = elements;
        _option = option;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.MODEL, "Loading %s page of a chunk with %d/%d elements", _option, _elements.currentSize(), _elements.totalSize());
        _elements.loadMore(_key, _option);
    }
}
