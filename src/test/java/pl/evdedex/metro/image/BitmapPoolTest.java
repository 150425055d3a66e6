/*
 * Checks BitmapPool's reuse rules on a pool built by hand, with its _bitmapUtils set directly.
 * Bitmaps are handed out as RefCountedBitmap: a released one of the same size and config is handed
 * out again, one still held is never shared, one of a different size is not handed out, and a
 * down-sampled decoded bitmap is recycled on release.
 */
package pl.evdedex.metro.image;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.utils.BitmapUtils;

@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest {
    @Test
    public void reusesAReleasedBitmapAndNeverOneInUse() {
        BitmapPool pool = new BitmapPool();
        pool._bitmapUtils = new BitmapUtils();
        Dimension size = new Dimension(40, 30);
        RefCountedBitmap first = pool.getBitmap(size, Bitmap.Config.ARGB_8888, false);
        RefCountedBitmap second = pool.getBitmap(size, Bitmap.Config.ARGB_8888, false);
        assertNotSame(first.getBitmap(), second.getBitmap());

        first.release();
        // The third request gets back the bitmap the first one released, even though its last
        // argument is true.
        RefCountedBitmap third = pool.getBitmap(size, Bitmap.Config.ARGB_8888, true);
        assertSame(first.getBitmap(), third.getBitmap());
        RefCountedBitmap fourth = pool.getBitmap(size, Bitmap.Config.ARGB_8888, false);
        // The fourth request can take neither the third's bitmap nor the second's, both still
        // held, so it gets a new one.
        assertNotSame(third.getBitmap(), fourth.getBitmap());
        assertNotSame(second.getBitmap(), fourth.getBitmap());

        // A released bitmap of another size is not handed out; a down-sampled one is recycled, not kept.
        second.release();
        // 30 by 40 has the same 1200 pixels as 40 by 30, yet the released second bitmap is not
        // returned, so reuse needs matching dimensions, not only the same area.
        assertNotSame(second.getBitmap(), pool.getBitmap(new Dimension(30, 40), Bitmap.Config.ARGB_8888, false).getBitmap());
        BitmapFactory.Options downSampled = new BitmapFactory.Options();
        // An inSampleSize of 2 is what marks this bitmap as down-sampled.
        downSampled.inSampleSize = 2;
        RefCountedBitmap decoded = pool.refCountBitmap(Bitmap.createBitmap(20, 15, Bitmap.Config.ARGB_8888), downSampled);
        decoded.release();
        assertTrue(decoded.getBitmap().isRecycled());
        // The second bitmap, released into the pool earlier, stays unrecycled for later reuse.
        assertFalse(second.getBitmap().isRecycled());
    }
}
