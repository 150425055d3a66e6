/*
 * Provides bitmap memory helpers: decode options that reuse an existing bitmap's memory, and an
 * estimate of a bitmap's byte size. The size estimate is width times height times a per-pixel byte
 * count looked up by pixel config.
 */
package pl.evdedex.metro.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The class keeps no fields, so the single injected instance only groups these helpers.
 */
@Singleton
public class BitmapUtils {

    @Inject
    public BitmapUtils() {
    }

    /**
     * @param bitmapToRecycle bitmap used to recycle
     * @param inSampleSize    in sample size
     * @return {@link android.graphics.BitmapFactory.Options} object with inBitmap set to bitmapToRecycle
     * that can be used to recycle this bitmaps memory
     */
    public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding writes into this bitmap's memory instead of allocating new memory, and such
        // reuse needs a mutable target, which is why inMutable is set too.
        options.inBitmap = bitmapToRecycle;
        options.inSampleSize = inSampleSize;
        options.inMutable = true;

        return options;
    }

    public int getEstimatedBitmapSizeInBytes(int width, int height) {
        // Assumes ARGB_8888, so a 100 x 50 bitmap is estimated at 100 * 50 * 4 = 20000 bytes.
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
        // The product is computed in int arithmetic, so a result above Integer.MAX_VALUE wraps
        // around.
        int bytes = width * height * getBytesPerPixel(config);

        return bytes;
    }

    public int getBytesPerPixel(Bitmap.Config config) {
        int bytesPerPixel = 0;

        switch (config) {
            case ARGB_8888:
                bytesPerPixel = 4;
                break;
            case ARGB_4444:
                if (Build.VERSION.SDK_INT >= 19) {
                    bytesPerPixel = 4;
                } else {
                    bytesPerPixel = 2;
                }
                break;
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            case RGB_565:
                bytesPerPixel = 2;
                break;
            default:
                // A config not listed above gives no estimate. A null config never gets here,
                // because switching on a null enum throws NullPointerException.
                throw new IllegalArgumentException("Unsupported config: " + config);
        }

        return bytesPerPixel;
    }

}
