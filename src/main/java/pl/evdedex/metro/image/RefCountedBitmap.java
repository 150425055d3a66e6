package pl.evdedex.metro.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;

/**
 * A bitmap handed out by the BitmapPool. It starts with one reference; the release that brings the
 * count to zero gives the bitmap back to the pool, and the holder must not touch it afterwards.
 */
public class RefCountedBitmap {
    private final BitmapPool _pool;
    private final Bitmap _bitmap;
    private Options _options;
    private int _refCount = 1;

    RefCountedBitmap(BitmapPool pool, Bitmap bitmap, Options options) {
        _pool = pool;
        _bitmap = bitmap;
        _options = options;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    /** The options the bitmap was decoded with; a down-sampled bitmap is not kept for reuse. */
    public synchronized void setOptions(Options options) {
        _options = options;
    }

    synchronized Options getOptions() {
        return _options;
    }

    public void release() {
        synchronized (this) {
            if (_refCount <= 0) {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING, "RefCountedBitmap released more often than referenced");
                return;
            }
            if (--_refCount > 0) {
                return;
            }
        }
        _pool.onReleased(this);
    }

    /** Called by the pool when it hands out this released bitmap again. */
    synchronized void reuse() {
        _refCount = 1;
    }

    /** Whether the pool may hand this bitmap out again once it is released. */
    boolean isReusable() {
        Options options = getOptions();
        return _bitmap.isMutable() && !_bitmap.isRecycled() && (options == null || options.inSampleSize <= 1);
    }
}
