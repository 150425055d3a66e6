package pl.evdedex.metro.utils;

import java.util.Iterator;
import java.util.List;

/**
 * An iterator that cycles through items in a list.
 * One example usage is to center the current item in a scrolling list or gallery.
 * In this case, we could use OUTWARD_HIGH_INDEX_FIRST traversal, and set the start and end of of the iterator
 * to the current item index. The result is items from the center list item sequentially surrounding it on either side.
 */
public class DpsIterator<T> implements Iterator<T> {
    
    public static enum TraversalType {
        /**
         * Takes the item at the starting index, then the next immediate index, then the next lower index, then the next higher index, and so on...
         * For example with a starting index of 3, the order items are selected is:
         * 3, 4, 2, 5, 1, 6, 0...
         */
        OUTWARD_HIGH_INDEX_FIRST,
        /**
         * Takes the item at the starting index, then the next lower index, then the next immediate index, then the next higher index, and so on...
         * For example with a starting index of 3, the order items are selected is:
         * 3, 2, 4, 1, 5, 0, 6...
         */
        OUTWARD_LOW_INDEX_FIRST
    }
    
    private final List<T>       _list;
    private final int           _firstInitialIndex;
    private final int           _lastInitialIndex;
    private int                 _currentIndex       = 0;
    private int                 _backwardCounter    = 0;
    private int                 _forwardCounter     = 0;
    private final TraversalType _traversalType;
    private final boolean       _wrapsAround;
    private int                 _numIterations      = 0;
    
    /**
     * For an empty list any indices are accepted, and hasNext is false from the start.
     */
    private DpsIterator(List<T> list, int firstItem, int lastItem, TraversalType traversalType, boolean wrapsAround) {
        if (list == null) {
            throw new IllegalArgumentException("List must not be null");
        }
        if (!list.isEmpty()) {
            if (firstItem < 0 || firstItem >= list.size()) {
                throw new IllegalArgumentException("First index " + firstItem + " is not contained within the list size " + list.size());
            }
            if (lastItem < 0 || lastItem >= list.size()) {
                throw new IllegalArgumentException("Last index " + lastItem + " is not contained within the list size " + list.size());
            }
            if (lastItem < firstItem) {
                throw new IllegalArgumentException("Last index " + lastItem + " must be greater than or equal to first index " + firstItem);
            }
        }
        _firstInitialIndex = firstItem;
        _lastInitialIndex = lastItem;
        _list = list;
        // The backward counter starts at the first index and the forward counter at the last, so
        // outward steps begin just outside the initial range.
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }
    
    /**
     * A traversal that begins at the specified item and then begins to traverse outward from the item.
     * See javadoc for {@link TraversalType} for more details.
     */
    public DpsIterator(List<T> list, int initialItem, TraversalType traversalType, boolean wrapsAround) {
        this(list, initialItem, initialItem, traversalType, wrapsAround);
    }

    @Override
    public boolean hasNext() {
        return _currentIndex >= 0 && _currentIndex < _list.size();
    }

    @Override
    public T next() {
        // List.get throws on an out-of-range index such as -1, so callers must check hasNext
        // first.
        T next = _list.get(_currentIndex);
        // Indices from the first up to, but not including, the last are returned in order; when
        // the two are equal, as with the public constructor, this branch never applies.
        if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex) {
            // keep on going with the set
            _currentIndex++;
        } else {
            switch (_traversalType) {
            case OUTWARD_LOW_INDEX_FIRST:
            case OUTWARD_HIGH_INDEX_FIRST:
                // Once the outward steps have covered the rest of the list, -1 ends the iteration; this matters
                // mainly when wrapping, since wrapped indices never leave the list range.
                _currentIndex = _numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1) ? -1 : getNextIndex();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }
        return next;
    }

    private int getNextIndex() {
        int nextIndex;
        switch (_traversalType) {
        case OUTWARD_LOW_INDEX_FIRST:
            // The post-increment parity alternates the sides: even counts step down, odd counts
            // step up.
            if (_numIterations++ % 2 == 0) {
                nextIndex = _backwardCounter - 1;
                _backwardCounter = nextIndex;
            } else {
                nextIndex = _forwardCounter + 1;
                _forwardCounter = nextIndex;
            }
            break;
        case OUTWARD_HIGH_INDEX_FIRST:
            if (_numIterations++ % 2 == 0) {
                nextIndex = _forwardCounter + 1;
                _forwardCounter = nextIndex;
            } else {
                nextIndex = _backwardCounter - 1;
                _backwardCounter = nextIndex;
            }
            break;
        default:
            throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }
        // Without wrap-around, stepping past one end switches to the other side; once both ends
        // are passed the index leaves the range and hasNext turns false, e.g. size 5 with start 2
        // gives 2, 3, 1, 4, 0.
        if (nextIndex < 0) {
            if (_wrapsAround) {
                nextIndex += _list.size();
            } else {
                nextIndex = _forwardCounter + 1;
                _forwardCounter = nextIndex;
            }
        } else if (nextIndex >= _list.size()) {
            if (_wrapsAround) {
                // For example, with size 5, an index of 5 becomes 0; below, -1 becomes 4.
                nextIndex = nextIndex % _list.size();
            } else {
                nextIndex = _backwardCounter - 1;
                _backwardCounter = nextIndex;
            }
        }
        return nextIndex;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    /**
     * Retrieves the index of the next item in the list that will be returned (if it exists, -1 otherwise).
     */
    public int getIndexOfNextItem() {
        // Returns -1 once iteration has ended, the same as hasNext returning false.
        return hasNext() ? _currentIndex : -1;
    }
}
