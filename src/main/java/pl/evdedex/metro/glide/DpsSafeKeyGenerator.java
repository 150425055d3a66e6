package pl.evdedex.metro.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the file-name-safe key of a cache key the same way Glide's disk cache does (SHA-256 of the
 * key's digest input, in hex), so files named with it match Glide's cache entries.
 */
@Singleton
public class DpsSafeKeyGenerator {
    @Inject
    public DpsSafeKeyGenerator() {
    }

    public String getSafeKey(Key key) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            key.updateDiskCacheKey(messageDigest);
            return Util.sha256BytesToHex(messageDigest.digest());
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
