package pl.evdedex.metro.model;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.joins.CollectionElement;

/**
 * A collection element shown as a card of the browse page, at its location in the card matrix.
 * Only the element's id and the location are serialized; the element is loaded again on first use.
 */
public class Card implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient CollectionElement _element;
    private int _elementId;
    private CardMatrix.MatrixIndex _location = null;

    public Card(CollectionElement element) {
        _element = element;
        _elementId = element.getId();
    }

    public synchronized CollectionElement getCollectionElement() {
        if (_element == null) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    _element = CollectionElement.getDao().queryForId(_elementId);
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the CollectionElement %d of a card", _elementId);
                }
            }
        }
        return _element;
    }

    public CardTemplate getTemplate() {
        return getCollectionElement().getCardTemplate();
    }

    public ContentElement<?> getContentElement() {
        return getCollectionElement().getContentElement();
    }

    /**
     * The top-left cell of the card, or null before the card is placed.
     */
    public CardMatrix.MatrixIndex getLocation() {
        return _location;
    }

    void setLocation(CardMatrix.MatrixIndex location) {
        _location = location;
    }

    /**
     * An element gets its id when first written, which may be after the card was made.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (_element != null) _elementId = _element.getId();
        out.defaultWriteObject();
    }
}
