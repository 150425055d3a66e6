package pl.evdedex.metro.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * A cache key to create the Glide file names of a given cache key.
 * It is needed to point out the original Key of a down sampled one (and vice versa)
 * in order to avoid duplicated downloading.
 */
public class DpsOriginalKey implements Key
{
	private final String id;
	private final Key signature;
	
	/**
	 * id and signature must be non-null; equals, hashCode and the digest dereference both.
	 */
	public DpsOriginalKey(String id, Key signature)
	{
		this.id = id;
		this.signature = signature;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		DpsOriginalKey that = (DpsOriginalKey) o;
		if (!id.equals(that.id))
		{
			return false;
		}
		if (!signature.equals(that.signature))
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = id.hashCode();
		result = 31 * result + signature.hashCode();
		return result;
	}

	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException
	{
		// Digest order is id bytes in UTF-8, then the signature; changing it changes every derived
		// file name and misses existing files.
		messageDigest.update(id.getBytes("UTF-8"));
		signature.updateDiskCacheKey(messageDigest);
	}

}
