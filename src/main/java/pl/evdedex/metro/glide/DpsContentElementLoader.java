/*
 * Glide model loader for DpsGlideUrl models. The factory hands Glide a loader, and the loader
 * hands out a new DpsContentElementFetcher for each request.
 */
package pl.evdedex.metro.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream>
{
  /**
   * Width and height are ignored, and the fetcher always loads the full stream.
   */
  @Override
  public DataFetcher<InputStream> getResourceFetcher(DpsGlideUrl model, int width, int height)
  {
    return new DpsContentElementFetcher(model);
  }

  /**
   * The default factory for {@link DpsContentElementLoader}s.
   */
  public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream>
  {
    @Override
    public ModelLoader<DpsGlideUrl, InputStream> build(Context context, GenericLoaderFactory factories)
    {
      // The loader holds no state, so each build simply returns a new one.
      return new DpsContentElementLoader();
    }

    @Override
    public void teardown()
    {
      // Do nothing.
    }
  }
}
