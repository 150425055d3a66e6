package pl.evdedex.metro.pdf;

import android.graphics.Rect;

import pl.evdedex.metro.articlemodel.Dimension;

/**
 * One page render: the page scaled to declaredSize times zoomLevel, of which srcRect (in those
 * scaled pixels) is drawn. Overlay pages are drawn without a page background.
 */
public class PdfPageBitmapRequest {
    public final int pageNum;
    public final Dimension declaredSize;
    public final float zoomLevel;
    public final Rect srcRect;
    public final boolean isOverlay;

    public PdfPageBitmapRequest(int pageNum, Dimension declaredSize, float zoomLevel, Rect srcRect, boolean isOverlay) {
        this.pageNum = pageNum;
        this.declaredSize = declaredSize;
        this.zoomLevel = zoomLevel;
        this.srcRect = srcRect;
        this.isOverlay = isOverlay;
    }
}
