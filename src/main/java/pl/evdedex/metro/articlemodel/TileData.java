package pl.evdedex.metro.articlemodel;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One tile (page) of an article as its Article.xml or Folio.xml describes it.
 */
public class TileData implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int index;
    /** The tile's place in the article: tiles follow each other along the article's layout. */
    public transient Rect bounds;
    /** The page itself; null for a tile made of overlays only. */
    public Asset content;
    public final List<Overlay> overlays = new ArrayList<Overlay>();
    /** Every file the tile shows (its content and its overlays' files), for its download. */
    public final List<Asset> assets = new ArrayList<Asset>();

    public TileData(int index, Rect bounds) {
        this.index = index;
        this.bounds = bounds;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        writeRect(out, bounds);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        bounds = readRect(in);
    }

    static void writeRect(ObjectOutputStream out, Rect rect) throws IOException {
        out.writeObject(rect != null ? rect.flattenToString() : null);
    }

    static Rect readRect(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return Rect.unflattenFromString((String) in.readObject());
    }
}
