/*
 * An Asset whose type alone marks an image file; it adds no fields or behaviour.
 */
package pl.evdedex.metro.articlemodel;

import android.net.Uri;

/**
 * A bitmap image (PNG, JPEG).
 */
public class RasterAsset extends Asset {
    private static final long serialVersionUID = 1L;

    public RasterAsset(Uri uri, String source, Dimension size) {
        super(uri, source, size);
    }
}
