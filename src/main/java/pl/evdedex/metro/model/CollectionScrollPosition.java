/*
 * Holds one collection scroll state: the visible index window, the focus index and focus name, the
 * chunk and the visible elements. The full constructor requires the chunk and the element list.
 * The name-only constructor leaves both null and all indices at 0. Equality, the window check and
 * the hash use only the indices and the focus name. Custom serialization keeps only the focus
 * name, so a read-back instance has indices 0 and a null chunk and element list.
 */
package pl.evdedex.metro.model;

import android.annotation.SuppressLint;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;

/**
 * CollectionScrollPosition instances describe the scroll/swipe position of a Collection in detail.
 * <p/>
 * Each instance is composed of a left and right index, a focus index and focus entity name, the chunk and
 * the list of viewable elements.
 * Only the focus entity name is serialized.
 */
public class CollectionScrollPosition extends ScrollPosition {
    /**
     * writeObject writes this value as the stream's first long, and readObject reads and discards
     * it without checking it.
     */
    private static final long serialVersionUID = 304L;

    private int _leftIndex = 0;
    private int _rightIndex = 0;

    private int _focusIndex = 0;
    private String _focusEntityName = null;

    private ISignalingPagedChunk _chunk;

    private List<CollectionElement> _viewableElements;

    public CollectionScrollPosition(int leftIndex, int rightIndex, int focusIndex, String focusEntityName, ISignalingPagedChunk chunk, List<CollectionElement> viewableElements) {

        if (chunk == null) {
            throw new IllegalArgumentException("Chunk must not be null. If we don't know the full position, use the other constructor.");
        }
        if (viewableElements == null) {
            throw new IllegalArgumentException("Viewable elements must not be null. If we don't know the full position, use the other constructor.");
        }

        _leftIndex = leftIndex;
        _rightIndex = rightIndex;

        _focusIndex = focusIndex;
        _focusEntityName = focusEntityName;

        _chunk = chunk;

        _viewableElements = viewableElements;
    }

    /**
     * Constructor for the cases when only the focus entity name is known; the chunk and the viewable
     * elements stay null and all indices stay 0.
     */
    public CollectionScrollPosition(String focusEntityName) {
        _focusEntityName = focusEntityName;
    }

    public int getLeftIndex() {
        return _leftIndex;
    }

    public int getRightIndex() {
        return _rightIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public String getFocusEntityName() {
        return _focusEntityName;
    }

    public ISignalingPagedChunk getChunk() {
        return _chunk;
    }

    public List<CollectionElement> getViewableElements() {
        return _viewableElements;
    }

    /**
     * Finds the position of a given CollectionElement name inside the list of _viewableElements
     *
     * @return the position or -1, if not found
     */
    public int getViewablePosition(String elementName) {
        // Counts the elements already passed, so the first match returns its 0-based index. For
        // elements named a, b, c, searching "b" returns 1.
        int pos = 0;

        // A null name returns -1 without touching the list. A non-null name needs a non-null
        // element list, which the name-only constructor does not provide.
        if (elementName != null) {
            for (CollectionElement ce : _viewableElements) {
                if (elementName.equals(ce.getContentElement().getName())) {

                    return pos;
                }
                pos++;
            }
        }

        return -1;
    }

    @Override
    public boolean equals(Object otherPosition) {
        if (this == otherPosition) {
            return true;
        }

        // A null argument or any other type becomes null here, which makes the result false.
        CollectionScrollPosition collectionPos = otherPosition instanceof CollectionScrollPosition ? (CollectionScrollPosition) otherPosition : null;

        // The chunk and viewable elements are not compared. Two focus names match when both are
        // null or when they are equal strings.
        return collectionPos != null && collectionPos._leftIndex == _leftIndex
               && collectionPos._rightIndex == _rightIndex && collectionPos._focusIndex == _focusIndex
               && (collectionPos._focusEntityName == _focusEntityName || (_focusEntityName != null && _focusEntityName.equals(collectionPos._focusEntityName)));
    }

    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition scrollPosition) {
        // Unlike equals, the focus index is ignored, so positions that differ only in focus index
        // count as the same window.
        return scrollPosition instanceof CollectionScrollPosition
               && _leftIndex == ((CollectionScrollPosition) scrollPosition)._leftIndex
               && _rightIndex == ((CollectionScrollPosition) scrollPosition)._rightIndex
               && (((CollectionScrollPosition) scrollPosition)._focusEntityName == _focusEntityName ||
                   (_focusEntityName != null && _focusEntityName.equals(((CollectionScrollPosition) scrollPosition)._focusEntityName)));
    }

    @Override
    public int hashCode() {
        // Only the focus name feeds the hash, and equals requires equal names, so equal positions
        // always hash alike. A null name hashes to -1.
        return _focusEntityName == null ? -1 : _focusEntityName.hashCode();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(serialVersionUID);
        // writeUTF cannot take null, so a null name is written as an empty string.
        out.writeUTF(_focusEntityName == null ? "" : _focusEntityName);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // skip the stored serial version
        in.readLong();
        // Only the name is restored. Indices stay 0, and the chunk and element list stay null.
        _focusEntityName = in.readUTF();

        // Maps the empty string back to null, so a stored empty name and a stored null both read
        // back as null.
        if (Strings.isNullOrEmpty(_focusEntityName)) {
            _focusEntityName = null;
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("%s: Left: %d, Right: %d, Focus: %d, Focus entity name: %s", getClass().getSimpleName(), _leftIndex, _rightIndex, _focusIndex, _focusEntityName);
    }
}
