package pl.evdedex.metro.utils;

/**
 * Null-safe unboxing.
 */
public final class PrimitiveUtils {
    private PrimitiveUtils() { }

    /** The value, or false for null. */
    public static boolean safeAssign(Boolean value) {
        return value != null && value;
    }
}
