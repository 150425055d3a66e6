package pl.evdedex.metro.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.utils.BitmapUtils;

/**
 * Hands out RefCountedBitmaps and takes them back when their last reference is released. A
 * released bitmap is handed out again for a request of the same size and config; a bitmap still
 * referenced is never handed out. Released bitmaps are recycled oldest first when the pool would
 * otherwise pass its byte budget.
 */
@Singleton
public class BitmapPool {
    @Inject BitmapUtils _bitmapUtils;

    private final long _maxBytes = Runtime.getRuntime().maxMemory() / 4;
    /** Released bitmaps, oldest first. */
    private final LinkedList<RefCountedBitmap> _released = new LinkedList<>();
    /** Bitmaps handed out; weak so that a holder that never releases does not count forever. */
    private final List<WeakReference<RefCountedBitmap>> _inUse = new ArrayList<>();

    @Inject
    public BitmapPool() {
    }

    public synchronized RefCountedBitmap getBitmap(Dimension size, Bitmap.Config config, boolean erase) {
        RefCountedBitmap result = null;
        for (Iterator<RefCountedBitmap> it = _released.iterator(); it.hasNext(); ) {
            RefCountedBitmap candidate = it.next();
            Bitmap b = candidate.getBitmap();
            if (b.getWidth() == size.width && b.getHeight() == size.height && b.getConfig() == config) {
                it.remove();
                candidate.reuse();
                result = candidate;
                break;
            }
        }
        if (result == null) {
            if (size.width <= 0 || size.height <= 0) {
                return null;
            }
            makeRoom(_bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height, config));
            try {
                result = new RefCountedBitmap(this, Bitmap.createBitmap(size.width, size.height, config), null);
            } catch (OutOfMemoryError e) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap out of memory for %dx%d", size.width, size.height);
                drain();
                return null;
            }
        } else if (erase) {
            result.getBitmap().eraseColor(Color.TRANSPARENT);
        }
        _inUse.add(new WeakReference<>(result));
        return result;
    }

    public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, Options options) {
        return bitmap == null ? null : track(new RefCountedBitmap(this, bitmap, options));
    }

    public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, Options options) {
        return bitmap == null ? null : track(new RefCountedPdfBitmap(this, bitmap, options));
    }

    /** Whether a new bitmap of this size fits in the budget beside the pooled and used ones. */
    public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
        return getPooledBytes() + _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config) <= _maxBytes;
    }

    /** Recycles every released bitmap. */
    public synchronized void drain() {
        for (RefCountedBitmap refBitmap : _released) {
            refBitmap.getBitmap().recycle();
        }
        _released.clear();
    }

    /**
     * Recycles the released bitmaps; with dumpWeakRefBitmaps the bitmaps still handed out are no
     * longer counted against the budget either.
     */
    public synchronized void releaseResources(boolean dumpWeakRefBitmaps) {
        drain();
        if (dumpWeakRefBitmaps) {
            _inUse.clear();
        }
    }

    synchronized void onReleased(RefCountedBitmap refBitmap) {
        for (Iterator<WeakReference<RefCountedBitmap>> it = _inUse.iterator(); it.hasNext(); ) {
            if (it.next().get() == refBitmap) {
                it.remove();
                break;
            }
        }
        if (refBitmap.isReusable()) {
            _released.add(refBitmap);
        } else {
            refBitmap.getBitmap().recycle();
        }
    }

    private <T extends RefCountedBitmap> T track(T refBitmap) {
        _inUse.add(new WeakReference<RefCountedBitmap>(refBitmap));
        return refBitmap;
    }

    private void makeRoom(long bytes) {
        while (!_released.isEmpty() && getPooledBytes() + bytes > _maxBytes) {
            _released.removeFirst().getBitmap().recycle();
        }
    }

    private long getPooledBytes() {
        long bytes = 0;
        for (RefCountedBitmap refBitmap : _released) {
            bytes += refBitmap.getBitmap().getByteCount();
        }
        for (Iterator<WeakReference<RefCountedBitmap>> it = _inUse.iterator(); it.hasNext(); ) {
            RefCountedBitmap refBitmap = it.next().get();
            if (refBitmap == null || refBitmap.getBitmap().isRecycled()) {
                it.remove();
            } else {
                bytes += refBitmap.getBitmap().getByteCount();
            }
        }
        return bytes;
    }
}
