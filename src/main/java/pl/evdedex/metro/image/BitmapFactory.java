package pl.evdedex.metro.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.util.DisplayMetrics;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.articlemodel.Asset;
import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.content.MemoryManager;
import pl.evdedex.metro.content.delegates.IContentLifecycle;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.utils.BitmapUtils;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.FileUtils;

/**
 * This class is responsible for creating Bitmap objects decoding different image file resources.
 * It uses the BitmapPool for memory management and image decoding optimization.
 */
@Singleton
public class BitmapFactory
{
  @Inject
  FileUtils _fileUtils;
  @Inject
  SettingsService _settingService;
  @Inject
  BitmapUtils _bitmapUtils;
  @Inject
  BitmapPool _bitmapPool;
  @Inject
  MemoryManager _memoryManager;

  static
  {
    // Assigning before the declaration below is legal in Java; computed once per process from the
    // system display metrics.
    MAX_BITMAP_SIZE = getMaxBitmapSize();
  }
  public static final int MAX_BITMAP_SIZE;
  /**
   * Static field, set only by the class's static injection, not by the instance injection in the
   * constructor.
   */
  @Inject
  static DeviceUtils _deviceUtils;

  @Inject
  public BitmapFactory()
  {
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  /**
   * Decode a bitmap from an ASSET without using the BitmapPool.
   *
   * @param article
   * @param overlay
   * @param lifecycleState     - The lifecycle state of the consumer using this bitmap.
   * @param asset
   * @param assetToRecycleOpts
   * @return
   */
  public Options decodeAssetWithoutBitmapPool(Article article, Overlay overlay, IContentLifecycle.LifecycleState lifecycleState, Asset asset, Options assetToRecycleOpts)
  {
    // Creating or re-use the Options object.
    if (assetToRecycleOpts == null)
    {
      // The first usage.
      assetToRecycleOpts = new Options();
      // Mutable so the decoded bitmap can be passed back as inBitmap next call; callers must hand
      // the returned Options back to reuse it.
      assetToRecycleOpts.inMutable = true;
      assetToRecycleOpts.inSampleSize = getMinimumInSampleSize(asset.size);

    }
    else
    {
      // Already used options.
      if (assetToRecycleOpts.inBitmap != null)
      {
        // The in bitmap used can be reused (this should avoid all memory alloc / dealloc) only in the same conditions they are defined to.
        if (assetToRecycleOpts.inSampleSize != 1
            || asset.size.width != assetToRecycleOpts.inBitmap.getWidth()
            || asset.size.height != assetToRecycleOpts.inBitmap.getHeight())
        {
          // The previous bitmap is reused only when it was decoded at 1:1 and matches the asset's
          // size exactly; otherwise it is recycled and the sample size recomputed.
          assetToRecycleOpts.inBitmap.recycle();
          assetToRecycleOpts.inBitmap = null;
          assetToRecycleOpts.inSampleSize = getMinimumInSampleSize(asset.size);
        }

      }
      else
      {
        assetToRecycleOpts.inSampleSize = getMinimumInSampleSize(asset.size);
      }
    }

    Bitmap b = null;
    String filePath = asset.uri.getPath();
    try
    {
      b = android.graphics.BitmapFactory.decodeFile(filePath, assetToRecycleOpts);
    }
    catch (OutOfMemoryError e)
    {
      // On OutOfMemoryError b stays null, so the returned options carry no inBitmap and the next
      // call decodes fresh.
      _memoryManager.onOutOfMemory(overlay, lifecycleState);
    }

    // The decoded bitmap travels in inBitmap, so the caller reads it from the options and the next
    // call can decode into it.
    assetToRecycleOpts.inBitmap = b;
    return assetToRecycleOpts;
  }

  /**
   * Decode the file identified from the specified path.
   * If the file is larger than MAX_BITMAP_SIZE, the bitmap is down sampled.
   *
   * @param filePath the absolute file path to decode.
   * @return RefCountedBitmap the decoded Bitmap or null is anything was wrong.
   */
  public RefCountedBitmap decodeFile(String filePath)
  {
    // Normalized first so the bounds read and the decode use the same path.
    filePath = _fileUtils.normalizeUnicodeInFilePath(filePath);

    Dimension dimensions = getDimensions(filePath);
    int inSampleSize = getMinimumInSampleSize(dimensions);
    dimensions = getScaledDimensions(dimensions, inSampleSize);

    RefCountedBitmap refBitmap = null;
    if (inSampleSize == 1)
    {
      // Going to use the BitmapPool to reduce the count of the memory allocation / deallocation.

      // Step 1: Getting a RefCountedBitmap just for reuse.
      refBitmap = _bitmapPool.getBitmap(dimensions, Bitmap.Config.ARGB_8888, false);
      if (refBitmap != null)
      {
        // Step 2: Getting Options with inBitmap and decode the file.
        Options options = _bitmapUtils.createOptionsToRecycle(refBitmap.getBitmap(), inSampleSize);
        Bitmap b = android.graphics.BitmapFactory.decodeFile(filePath, options);

        // Step 3: The decoding was successful if the bitmap returned is the same that was set as inBitmap in Options.
        if (b != null && b == refBitmap.getBitmap())
        {
          // Setting the options used to decode in RefCountedBitmap for proper reuse in future.
          refBitmap.setOptions(options);
        }
        else
        {
          // Just locking the reusable bitmap is not allowing a successful decoding.
          // It has to be released for future use.
          refBitmap.release();
          refBitmap = null;
        }
      }

    }
    else
    {
      // In this case the down sampled bitmap doesn't need to be compared with existing bitmaps
      // in order to reuse or get rid of oldest ones. If down sampling applies, it's more probable
      // that the equality is never verified, thus accolating the position of oldest bitmap in memory
      // and reducing the memory pool performance.
      Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
      // No inBitmap here, so decoding allocates a new bitmap at the down-sampled size.
      Bitmap b = android.graphics.BitmapFactory.decodeFile(filePath, options);

      // Making a RefCountedBitmap with specified options.
      refBitmap = _bitmapPool.refCountBitmap(b, options);
    }

    // Null when the pool had no bitmap, the pooled decode failed, or wrapping produced nothing.
    if (refBitmap == null)
    {
      DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
    }

    return refBitmap;
  }


  /**
   * Get a power of 2 that will be used as inSampleSize for decoding.
   * If the image is not larger than MAX_BITMAP_SIZE, decoding will occur at 1:1 scale.
   *
   * @param dimension - the image being decoded dimensions.
   * @return inSampleSize power of 2 or 1 for this image, based on MAX_BITMAP_SIZE.
   */
  public int getMinimumInSampleSize(Dimension dimension)
  {
    int inSampleSize = 1;

    // Images within MAX_BITMAP_SIZE on both sides decode at 1:1; a failed bounds read of -1 x -1
    // also lands here.
    if (dimension.width > MAX_BITMAP_SIZE || dimension.height > MAX_BITMAP_SIZE)
    {
      // The longer side sets the factor; on a tie the height is used, which gives the same value.
      int scaleFactor = 1;

      // Calculating the best inSampleSize as the next power of 2 of the proper scale factor.
      if (dimension.width > dimension.height)
      {
        scaleFactor = (int) Math.ceil((double) dimension.width / MAX_BITMAP_SIZE);
      }
      else
      {
        scaleFactor = (int) Math.ceil((double) dimension.height / MAX_BITMAP_SIZE);
      }

      // Example with MAX_BITMAP_SIZE 2048 and 5000x3000: ceil(5000 / 2048) = 3, log2(3) = 1.58,
      // rounded up to 2, so 2^2 = 4.
      double log = Math.log(scaleFactor);
      double nextPowerOf2 = Math.ceil(log / Math.log(2.0f));
      inSampleSize = (int) Math.pow(2.0f, nextPowerOf2);

    }

    return inSampleSize;
  }

  /**
   * This methods calculates a Dimension instance by a previous bitmap's Dimension with a number inSampleSize applied.
   *
   * @param dimension        the original decoding dimension.
   * @param scaleInSampleNum the SampleSize used for down sampling.
   * @return a Dimension containing the actual image width/height with down sampling applied.
   */
  public Dimension getScaledDimensions(Dimension dimension, int scaleInSampleNum)
  {
    Dimension result;

    // Sizes below 1 are rejected rather than dividing by zero or scaling up.
    if (scaleInSampleNum < 1)
    {
      throw new IllegalArgumentException("inSample size must be greater than 0");
    }

    if (scaleInSampleNum != 1)
    {
      // Integer division truncates: 5000x3001 at 4 gives 1250x750.
      result = new Dimension(dimension.width / scaleInSampleNum,
          dimension.height / scaleInSampleNum
      );
    }
    else
    {
      // Returns the same instance when unscaled, so callers must not modify the result.
      result = dimension;
    }

    return result;
  }

  /**
   * This method copies the specified input bitmap into a mutable RefCountedBitmap.
   * The returned RefCountedBitmap can be used with in memory BitmapPooling.
   *
   * @param sourceBitmap
   * @return
   */
  public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap sourceBitmap)
  {
    // Returns null when sourceBitmap is null.
    RefCountedPdfBitmap refCountedBitmap = null;
    if (sourceBitmap != null)
    {
      // Drains the whole pool first when it reports no room, so the copy has memory to allocate
      // into.
      if (!_bitmapPool.canCreateBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig()))
      {
        // For pdf assets it is easier to cleanup the entire bitmap pool to avoid running out of memory.
        _bitmapPool.drain();
      }

      // The copy keeps the source's config and mutability; sourceBitmap is neither recycled nor
      // kept here.
      Bitmap bmpCopy = sourceBitmap.copy(sourceBitmap.getConfig(), sourceBitmap.isMutable());

      Options options = _bitmapUtils.createOptionsToRecycle(bmpCopy, 1);

      // Making a RefCountedBitmap with in sample size = 1.
      refCountedBitmap = _bitmapPool.refCountPdfBitmap(bmpCopy, options);
    }
    return refCountedBitmap;
  }

  /**
   * Release the resources held by the bitmap pool.
   *
   * @param dumpWeakRefBitmaps
   */
  public void releaseResources(boolean dumpWeakRefBitmaps)
  {
    _bitmapPool.releaseResources(dumpWeakRefBitmaps);
  }

  /**
   * Get the bitmap dimensions from its file, without loading the bitmap
   *
   * @param fullFilePath
   * @return
   */
  private Dimension getDimensions(String fullFilePath)
  {
    Options options = new Options();
    // Only bounds are read and no pixel memory is allocated; on a failed decode Android sets
    // outWidth and outHeight to -1.
    options.inJustDecodeBounds = true;
    android.graphics.BitmapFactory.decodeFile(fullFilePath, options);
    return new Dimension(options.outWidth, options.outHeight);
  }

  /**
   * Get the maximum bitmap size based on the screen size.
   *
   * @return
   */
  private static int getMaxBitmapSize()
  {
    DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
    int maxPixels = Math.max(dm.widthPixels, dm.heightPixels);
    // Examples: 1080x1920 gives 2048, 1440x2560 gives 4096; anything above 4096 is clamped to 4096
    // and logged.
    int maxSize = maxPixels;

    if (maxPixels <= 2048)
    {
      maxSize = 2048;
    }
    else if (maxPixels > 2048 && maxPixels <= 4096)
    {
      maxSize = 4096;
    }
    else
    {
      // Maximum default is 4096;
      maxSize = 4096;
      DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxPixels);
    }

    DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxSize);
    return maxSize;
  }

}
