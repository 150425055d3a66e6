package pl.evdedex.metro.articlemodel;

import android.net.Uri;

/**
 * An HTML page (the single tile of a legacy HTML article).
 */
public class HtmlAsset extends Asset {
    private static final long serialVersionUID = 1L;

    public HtmlAsset(Uri uri, String source, Dimension size) {
        super(uri, source, size);
    }
}
