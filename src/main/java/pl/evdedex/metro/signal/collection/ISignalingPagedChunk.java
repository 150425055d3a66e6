package pl.evdedex.metro.signal.collection;

import java.util.LinkedList;
import java.util.List;

import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.OperationOwner;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.ModificationKey;

/**
 * A chunk of a paged collection's elements that loads more pages on request and signals each page
 * it adds.
 */
public interface ISignalingPagedChunk extends OperationOwner {

    /** Which page to load: the next, the previous, or both directions from a first page. */
    enum LoadMoreOption { INIT, NEXT, PREV }

    LinkedList<CollectionElement> getElements();

    LinkedList<CollectionElement> getViewableElements();

    int currentSize();

    int currentViewableSize();

    int totalSize();

    int pageSize();

    CollectionElement getViewableElement(int index);

    /** Dispatches the elements of each page added to this chunk. */
    Signal<List<CollectionElement>> getPageAddedSignal();

    /** True when the chunk has no previous and no next page. */
    boolean isComplete();

    void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException;
}
