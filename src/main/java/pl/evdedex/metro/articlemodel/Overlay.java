package pl.evdedex.metro.articlemodel;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An interactive element placed on a tile. Identity is the object itself (views keep state per
 * overlay object).
 */
public abstract class Overlay implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String id;
    /** Within the tile. */
    public transient Rect bounds;
    public String contentDescriptionForAutomation;
    public boolean autoStart;
    /** Milliseconds. */
    public int autoStartDelay;

    protected Overlay(String id) {
        this.id = id;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        TileData.writeRect(out, bounds);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        bounds = TileData.readRect(in);
    }
}
