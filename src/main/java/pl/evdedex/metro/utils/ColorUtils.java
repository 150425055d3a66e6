package pl.evdedex.metro.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Parses color string with fixed alpha value
     *
     * @param color string in #RRGGBB or #AARRGGBB format
     * @param alpha new alpha value
     * @return resulting color, forced to given alpha
     */
    public static int parseColor(String color, double alpha) {
        // Clamps alpha to 0..1 and truncates, so 0.5 becomes 127, 1.5 becomes 255 and -1 becomes
        // 0.
        int corrected_alpha = (int) (Math.max(Math.min(alpha, 1.0), 0.0) * 255.0);
        return parseColor(color, corrected_alpha);
    }

    /**
     * Parses color string with fixed alpha value
     *
     * @param color string in #RRGGBB or #AARRGGBB format
     * @param alpha new alpha value
     * @return resulting color, forced to given alpha
     */
    public static int parseColor(String color, int alpha) {
        // Color.parseColor throws IllegalArgumentException on a bad string. Any alpha in the
        // string is dropped below.
        int opaque_color = Color.parseColor(color);

        // The int alpha is not clamped here and should be 0..255.
        return Color.argb(alpha, Color.red(opaque_color), Color.green(opaque_color),
                Color.blue(opaque_color));
    }

    /**
     * Returns existing color, with RGB replaced by new RGB color
     *
     * @param existingColor existing ARGB color
     * @param color         new RGB color
     * @return existingColor with RGB channels forced to new color
     */
    public static int setColor(int existingColor, String color) {
        // Keeps the alpha of existingColor. Any alpha in the new string is ignored.
        return parseColor(color, Color.alpha(existingColor));
    }

    /**
     * Returns existing color, with alpha set to new value
     *
     * @param existingColor existing ARGB color
     * @param alpha         new alpha value
     * @return existingColor with alpha channel forced to new value
     */
    public static int setAlpha(int existingColor, double alpha) {
        // Same clamp and truncation as parseColor(String, double).
        int corrected_alpha = (int) (Math.max(Math.min(alpha, 1.0), 0.0) * 255.0);

        return Color.argb(corrected_alpha, Color.red(existingColor), Color.green(existingColor),
                Color.blue(existingColor));
    }

}
