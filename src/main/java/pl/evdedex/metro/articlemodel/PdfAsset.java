package pl.evdedex.metro.articlemodel;

import android.net.Uri;

/**
 * One page of a PDF file, drawn at the asset's size.
 */
public class PdfAsset extends Asset {
    private static final long serialVersionUID = 1L;

    /** The page of the file, from 0. */
    public final int pageNumber;

    public PdfAsset(Uri uri, String source, Dimension size, int pageNumber) {
        super(uri, source, size);
        this.pageNumber = pageNumber;
    }
}
