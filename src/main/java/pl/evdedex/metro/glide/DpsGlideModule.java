package pl.evdedex.metro.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.File;
import java.io.InputStream;

import pl.evdedex.metro.MainApplication;

/**
 * Glide module configuring the disk cache and registering the custom model loaders.
 */
public class DpsGlideModule implements GlideModule
{
	@Override
	public void applyOptions(Context context, GlideBuilder builder)
	{
		// Configures application-level defaults for the decode format and the DiskCache.
		builder.setDecodeFormat(DecodeFormat.DEFAULT);
		builder.setDiskCache(new DiskCache.Factory()
		{
			@Override
			public DiskCache build()
			{
				File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
				// getExternalCacheDir returns null when external storage is unavailable; the
				// internal cache dir is used then.
				if (cacheDir == null)
				{
					cacheDir = MainApplication.getAppContext().getCacheDir();
				}

				File cacheLocation = new File(cacheDir, "DpsDiskCache");
				// Result ignored; mkdirs also returns false when the folder already exists.
				cacheLocation.mkdirs();

				// Cap of 250 MiB: 250 * 1024 * 1024 = 262,144,000 bytes.
				return DpsDiskLruCacheWrapper.get(cacheLocation, 250 * 1024 * 1024);
			}
		});
	}

	@Override
	public void registerComponents(Context context, Glide glide)
	{
		// Replaces or enhances Glide's default components.
		glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
		// Registered for the subclass so DpsGlideUrl requests go through the local-storage lookup
		// before any download.
		glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
	}
}
