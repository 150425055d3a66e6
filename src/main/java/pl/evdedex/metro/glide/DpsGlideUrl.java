/*
 * Glide URL for a content element that loads the down-sampled URL. It also keeps the original
 * full-size URL so that callers can derive that original's cache key.
 */
package pl.evdedex.metro.glide;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

import pl.evdedex.metro.model.ContentElement;

public class DpsGlideUrl extends GlideUrl
{
	private final ContentElement _contentElement;
	private final String _originalUrl;
	
	public DpsGlideUrl(ContentElement contentElement, String downSampledUrl, String originalUrl)
	{
		super(downSampledUrl, Headers.DEFAULT);
		_contentElement = contentElement;
		_originalUrl = originalUrl;
	}

	public ContentElement getContentElement()
	{
		return _contentElement;
	}
	
	/**
	 * Returns null when no original URL was given. Otherwise it builds a throwaway GlideUrl only
	 * to read its cache key.
	 */
	public String getOriginalCacheKey()
	{
		String cacheKey = null;
		
		if (_originalUrl != null)
		{
			GlideUrl origGlideUrl = new GlideUrl(_originalUrl, Headers.DEFAULT);
			cacheKey =  origGlideUrl.getCacheKey();
		}

		return cacheKey;
	}
}
