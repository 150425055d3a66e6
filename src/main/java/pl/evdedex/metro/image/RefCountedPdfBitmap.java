package pl.evdedex.metro.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

/**
 * A copy of a rendered PDF page. It is not kept for reuse: its memory goes back at once when the
 * last reference is released.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {
    RefCountedPdfBitmap(BitmapPool pool, Bitmap bitmap, Options options) {
        super(pool, bitmap, options);
    }

    @Override
    boolean isReusable() {
        return false;
    }
}
