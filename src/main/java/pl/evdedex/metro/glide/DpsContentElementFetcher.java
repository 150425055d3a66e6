/*
 * Glide data fetcher that serves a content element's image from disk when it can and from the
 * network otherwise. loadData turns the URL's cache key into a safe file name and looks for that
 * file under the collection root. If it is not there, loadData tries the key of the original
 * full-size URL, and only then hands off to DpsOkHttpFetcher. Whichever stream source was used is
 * kept in a field so that cleanup can release it.
 */
package pl.evdedex.metro.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;

public class DpsContentElementFetcher implements DataFetcher<InputStream>
{
  /**
   * Set by the application graph in the constructor, before any call to loadData.
   */
  @Inject
  DpsSafeKeyGenerator _safeKeyGenerator;
  private DpsOkHttpFetcher _okHttpFetcher = null;
  private InputStream _fileStream = null;
  private final DpsGlideUrl _url;

  public DpsContentElementFetcher(DpsGlideUrl url)
  {
    _url = url;
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  public InputStream loadData(Priority priority) throws Exception
  {
    // EmptySignature adds nothing beyond the id, so the safe key depends only on the URL's cache
    // key.
    DpsOriginalKey cacheKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
    String safeKey = _safeKeyGenerator.getSafeKey(cacheKey);
    ContentElement contentElement = _url.getContentElement();
    // Only a Collection has a root folder to search, so any other element is logged and goes
    // straight to the network.
    if (contentElement instanceof Collection)
    {
      File result = loadFromLocalStorage(contentElement, safeKey);
      if (result == null && _url.getOriginalCacheKey() != null)
      {
        // Getting the cache key for the original will allow the full size image to be used from cache
        // instead of downloading the image again.
        DpsOriginalKey origCacheKey = new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
        String origSafeKey = _safeKeyGenerator.getSafeKey(origCacheKey);
        result = loadFromLocalStorage(contentElement, origSafeKey);
      }
      // The file stream is stored so that cleanup can close it after Glide has read it.
      if (result != null)
      {
        DpsLog.v(DpsLogCategory.PINNING, "DpsContentElementFetcher: contentElement is loaded from disk");
        _fileStream = new FileInputStream(result);
        return _fileStream;
      }
    }
    else
    {
      DpsLog.e(DpsLogCategory.PINNING, "DpsContentElementFetcher invalid contentElement type");
    }

    // Reached when the element is not a Collection or when neither file exists. The OkHttp fetcher
    // is kept so that cleanup can release it.
    _okHttpFetcher = new DpsOkHttpFetcher(_url);
    return _okHttpFetcher.loadData(priority);
  }

  @Override
  public void cleanup()
  {
    // Either field can still be null if loadData never ran or stopped before creating it.
    if (_okHttpFetcher != null)
    {
      _okHttpFetcher.cleanup();
    }
    if (_fileStream != null)
    {
      try
      {
        _fileStream.close();
      }
      catch (IOException e)
      {
        // Ignored, nothing more can be done with the stream.
      }
    }
  }

  @Override
  public String getId()
  {
    // The fetcher id is the down-sampled URL's cache key, the same key used for the first disk
    // lookup.
    return _url.getCacheKey();
  }

  @Override
  public void cancel()
  {
  }

  // Trying to load the content element from local storage.
  private File loadFromLocalStorage(ContentElement contentElement, String fileName)
  {
    // Casts without checking, so callers must pass a Collection. When the file does not exist the
    // result is null.
    File result = new File(((Collection) contentElement).getRoot(), fileName);

    if (!result.exists())
    {
      result = null;
    }
    return result;
  }

}
