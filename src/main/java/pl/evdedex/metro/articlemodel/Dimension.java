/*
 * An immutable pixel size with value equality: two sizes are equal and hash alike when width and
 * height both match.
 */
package pl.evdedex.metro.articlemodel;

import java.io.Serializable;

/**
 * A width and height in pixels.
 */
public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dimension && ((Dimension) o).width == width && ((Dimension) o).height == height;
    }

    @Override
    public int hashCode() {
        // Example: 3x4 hashes to 31*3+4 = 97. Overflow only wraps, so equal sizes still get equal
        // hashes.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
