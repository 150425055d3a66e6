package pl.evdedex.metro.pdf;

import android.graphics.Rect;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.image.RefCountedBitmap;

/**
 * Renders PDF pages through the one PdfLibrary of the application, created on first use. Documents
 * are opened for each render and released after it; the library keeps the last one open.
 */
@Singleton
public class PdfManager {
    private PdfLibrary _pdfLibrary;

    @Inject
    public PdfManager() {
    }

    private synchronized PdfLibrary getLibrary() {
        if (_pdfLibrary == null) {
            _pdfLibrary = new MuPdfLibrary(MainApplication.getAppContext());
        }
        return _pdfLibrary;
    }

    /**
     * Renders the part srcRect of page pageNum of the file, the page being scaled to declaredSize
     * times zoom. Returns null when the document can't be opened or no bitmap is available.
     */
    public RefCountedBitmap renderPage(String filePath, int pageNum, Dimension declaredSize, float zoom, Rect srcRect, boolean isOverlay) {
        PdfLibrary library = getLibrary();
        PdfDocument document = library.newPdfDocument(filePath);
        try {
            // The library renders one page at a time.
            synchronized (library) {
                return document.getPageBitmapSync(new PdfPageBitmapRequest(pageNum, declaredSize, zoom, srcRect, isOverlay));
            }
        } finally {
            library.releasePdfDocument(document);
        }
    }

    public synchronized void releaseResources() {
        if (_pdfLibrary != null) {
            _pdfLibrary.releaseResources();
        }
    }
}
