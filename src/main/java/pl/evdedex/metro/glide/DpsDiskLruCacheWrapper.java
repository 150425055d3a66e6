package pl.evdedex.metro.glide;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.io.File;

/**
 * Glide's disk cache, kept reachable so that other code can look up files Glide has cached.
 */
public class DpsDiskLruCacheWrapper extends DiskLruCacheWrapper {
    private static DpsDiskLruCacheWrapper _wrapper;

    protected DpsDiskLruCacheWrapper(File directory, int maxSize) {
        super(directory, maxSize);
    }

    /** Returns the cache in directory, made on the first call. */
    public static synchronized DiskCache get(File directory, int maxSize) {
        if (_wrapper == null) {
            _wrapper = new DpsDiskLruCacheWrapper(directory, maxSize);
        }
        return _wrapper;
    }

    /** Returns the cache, or null until Glide has made it. */
    public static synchronized DpsDiskLruCacheWrapper get() {
        return _wrapper;
    }
}
