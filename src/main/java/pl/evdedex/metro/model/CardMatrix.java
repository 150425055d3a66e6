package pl.evdedex.metro.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;

/**
 * The grid of the browse page: rows of a fixed number of cells, each card covering the cells of its
 * template's size. Cards are numbered in the order they were placed. The paged chunk whose elements
 * the cards show is not serialized.
 */
public class CardMatrix implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A cell of the matrix.
     */
    public static class MatrixIndex implements Serializable {
        private static final long serialVersionUID = 1L;

        public int row;
        public int column;

        public MatrixIndex(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    private final int _width;
    private final List<Card> _cards = new ArrayList<Card>();
    private final List<Card[]> _rows = new ArrayList<Card[]>();
    private final MatrixIndex _nextPagingIndex = new MatrixIndex(0, 0);
    private transient ISignalingPagedChunk _pagedChunk;
    private transient SignalFactory.SignalImpl<Integer> _cardsAddedSignal = new SignalFactory().createSignal();

    public CardMatrix(ISignalingPagedChunk pagedChunk, int width) {
        _pagedChunk = pagedChunk;
        _width = width;
    }

    public synchronized ISignalingPagedChunk getPagedChunk() {
        return _pagedChunk;
    }

    public synchronized void setPagedChunk(ISignalingPagedChunk pagedChunk) {
        _pagedChunk = pagedChunk;
    }

    public int getWidth() {
        return _width;
    }

    public synchronized int getCount() {
        return _cards.size();
    }

    public synchronized Card get(int position) {
        return _cards.get(position);
    }

    /**
     * The cell where placing cards starts. The layout algorithm moves it on as it places cards.
     */
    public MatrixIndex getNextPagingIndex() {
        return _nextPagingIndex;
    }

    private int getCardWidth(Card card) {
        int width = card.getTemplate().getWidth();
        return width == -1 ? _width : width;
    }

    /**
     * True when every cell the card would cover from this top-left cell lies in the matrix's width
     * and is free.
     */
    public synchronized boolean canFit(int row, int column, Card card) {
        int width = getCardWidth(card);
        int height = card.getTemplate().getHeight();
        if (row < 0 || column < 0 || column + width > _width)
            return false;
        for (int i = row; i < row + height && i < _rows.size(); i++) {
            for (int j = column; j < column + width; j++) {
                if (_rows.get(i)[j] != null)
                    return false;
            }
        }
        return true;
    }

    /**
     * Places the card with its top-left cell here; the card gets the next position.
     */
    public synchronized void add(int row, int column, Card card) {
        int width = getCardWidth(card);
        int height = card.getTemplate().getHeight();
        while (_rows.size() < row + height)
            _rows.add(new Card[_width]);
        for (int i = row; i < row + height; i++) {
            for (int j = column; j < column + width && j < _width; j++)
                _rows.get(i)[j] = card;
        }
        card.setLocation(new MatrixIndex(row, column));
        _cards.add(card);
    }

    /**
     * Dispatches the position of the last card after a batch of cards was placed.
     */
    public void notifyApplyDone() {
        _cardsAddedSignal.dispatch(getCount() - 1);
    }

    public Signal<Integer> getCardsAddedSignal() {
        return _cardsAddedSignal;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        _cardsAddedSignal = new SignalFactory().createSignal();
    }
}
