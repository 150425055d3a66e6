package pl.evdedex.metro.content;

import android.graphics.Rect;

import java.util.Comparator;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.articlemodel.Asset;
import pl.evdedex.metro.articlemodel.PdfAsset;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.image.BitmapFactory;
import pl.evdedex.metro.image.RefCountedBitmap;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.pdf.PdfManager;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.PrioritizedTaskQueue;
import pl.evdedex.metro.utils.concurrent.TaskScheduler;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Makes the renderers that turn article assets into bitmaps. Renders run in the background, a few
 * at a time, the waiting ones in LoadPriority order; results are handed over on the UI thread.
 */
@Singleton
public class RendererFactory {
    /** How much finer than its declared size the viewport rendering of a PDF page is drawn. */
    private static final float VIEWPORT_ZOOM = 2.0f;

    private final BitmapFactory _bitmapFactory;
    private final PdfManager _pdfManager;
    private final ThreadUtils _threadUtils;
    private final TaskScheduler<RenderTask> _scheduler;

    @Inject
    public RendererFactory(BackgroundExecutor executor, BitmapFactory bitmapFactory, PdfManager pdfManager, ThreadUtils threadUtils) {
        _bitmapFactory = bitmapFactory;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _scheduler = new TaskScheduler<RenderTask>(executor, new PrioritizedTaskQueue<RenderTask>(16, new Comparator<Runnable>() {
            @Override
            public int compare(Runnable a, Runnable b) {
                return ((RenderTask) a)._priority.compareTo(((RenderTask) b)._priority);
            }
        }), 2);
    }

    /** A PDF asset is drawn as a page, anything else is decoded as an image file. */
    public Renderer rendererForAsset(final Article article, final Asset asset) {
        if (asset instanceof PdfAsset) {
            return rendererForPdfAsset(article, (PdfAsset) asset, false, false);
        }
        return new Renderer() {
            @Override
            RefCountedBitmap render() {
                RefCountedBitmap bitmap = _bitmapFactory.decodeFile(asset.uri.getPath());
                if (bitmap == null) {
                    DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "Cannot decode %s of article %s", asset.uri, article.getId());
                }
                return bitmap;
            }
        };
    }

    /**
     * @param isOverlay  draw the page without its background
     * @param isViewport draw the page finer than its declared size, for a view that is zoomed in
     */
    public Renderer rendererForPdfAsset(final Article article, final PdfAsset asset, final boolean isOverlay, boolean isViewport) {
        float zoom = 1.0f;
        if (isViewport) {
            zoom = Math.min(VIEWPORT_ZOOM, (float) BitmapFactory.MAX_BITMAP_SIZE / Math.max(1, Math.max(asset.size.width, asset.size.height)));
        }
        final float pageZoom = Math.max(zoom, 1.0f);
        return new Renderer() {
            @Override
            RefCountedBitmap render() {
                Rect srcRect = new Rect(0, 0, Math.round(asset.size.width * pageZoom), Math.round(asset.size.height * pageZoom));
                RefCountedBitmap bitmap = _pdfManager.renderPage(asset.uri.getPath(), asset.pageNumber, asset.size, pageZoom, srcRect, isOverlay);
                if (bitmap == null) {
                    DpsLog.w(DpsLogCategory.PDF, "Cannot render page %d of %s of article %s", asset.pageNumber, asset.uri, article.getId());
                }
                return bitmap;
            }
        };
    }

    /** Drops the waiting and running renders and the open PDF documents. */
    public void releaseResources() {
        _scheduler.cancelAll();
        _pdfManager.releaseResources();
    }

    /**
     * Renders one asset. Each load replaces the one before; the bitmap handed to the handler
     * belongs to it and must be released.
     */
    public abstract class Renderer {
        private RenderTask _task;

        /** Runs in the background. */
        abstract RefCountedBitmap render();

        public synchronized void load(LoadPriority priority, Signal.Handler<RefCountedBitmap> onLoaded) {
            cancel();
            _task = new RenderTask(this, priority, onLoaded);
            _scheduler.schedule(_task);
        }

        public synchronized void cancel() {
            if (_task != null) {
                _task._canceled = true;
                _scheduler.cancel(_task);
                _task = null;
            }
        }
    }

    private class RenderTask implements Runnable {
        private final Renderer _renderer;
        private final LoadPriority _priority;
        private final Signal.Handler<RefCountedBitmap> _onLoaded;
        private volatile boolean _canceled = false;

        RenderTask(Renderer renderer, LoadPriority priority, Signal.Handler<RefCountedBitmap> onLoaded) {
            _renderer = renderer;
            _priority = priority;
            _onLoaded = onLoaded;
        }

        @Override
        public void run() {
            if (_canceled) {
                return;
            }
            final RefCountedBitmap bitmap = _renderer.render();
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_canceled) {
                        if (bitmap != null) {
                            bitmap.release();
                        }
                    } else {
                        _onLoaded.onDispatch(bitmap);
                    }
                }
            });
        }
    }
}
