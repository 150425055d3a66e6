/*
 * Every log method funnels into log or wtf with an Android priority, an optional throwable and a
 * pattern. The tag is TAG_PREFIX plus the category name, e.g. "Dps.OVERLAYS". log drops messages
 * of disabled categories, appends the throwable's stack trace and copies PERFORMANCE messages to
 * the PerformanceLogger.
 */
package pl.evdedex.metro.debug.log;

import android.util.Log;

import pl.evdedex.metro.model.Entity;
import pl.evdedex.metro.utils.PerformanceLogger;

/**
 * Logging on android.util.Log. The tag is the category; the message is a String.format pattern
 * filled with the arguments (a message without arguments is written as it is). PERFORMANCE messages
 * also go to the PerformanceLogger.
 */
public final class DpsLog {
    private static final String TAG_PREFIX = "Dps.";

    private DpsLog() { }

    public static void v(DpsLogCategory category, String format, Object... args) {
        log(Log.VERBOSE, category, null, format, args);
    }

    public static void d(DpsLogCategory category, String format, Object... args) {
        log(Log.DEBUG, category, null, format, args);
    }

    public static void i(DpsLogCategory category, String format, Object... args) {
        log(Log.INFO, category, null, format, args);
    }

    public static void w(DpsLogCategory category, String format, Object... args) {
        log(Log.WARN, category, null, format, args);
    }

    public static void w(DpsLogCategory category, Throwable throwable, String format, Object... args) {
        log(Log.WARN, category, throwable, format, args);
    }

    public static void e(DpsLogCategory category, String format, Object... args) {
        log(Log.ERROR, category, null, format, args);
    }

    public static void e(DpsLogCategory category, Throwable throwable) {
        // The throwable's string form serves as the message. Null args make format return it
        // unchanged, so any % in it is not read as a pattern.
        log(Log.ERROR, category, throwable, String.valueOf(throwable), null);
    }

    public static void e(DpsLogCategory category, Throwable throwable, String format, Object... args) {
        log(Log.ERROR, category, throwable, format, args);
    }

    /** "What a terrible failure": a condition that should never happen. */
    public static void wtf(DpsLogCategory category, String format, Object... args) {
        wtf(category, null, format, args);
    }

    public static void wtf(DpsLogCategory category, Throwable throwable, String format, Object... args) {
        // Unlike log, this path does not check category.isEnabled. It passes the throwable to
        // Log.wtf instead of appending its stack trace.
        Log.wtf(TAG_PREFIX + category.name(), format(format, args), throwable);
    }

    /** A short name of an entity for log messages. */
    public static String getName(Entity entity) {
        // For example, an entity of class Foo whose name is "x" gives "Foo:x".
        return entity == null ? "null" : entity.getClass().getSimpleName() + ":" + entity.getName();
    }

    private static void log(int priority, DpsLogCategory category, Throwable throwable, String format, Object[] args) {
        if (!category.isEnabled()) {
            return;
        }
        String message = format(format, args);
        if (throwable != null) {
            message = message + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, TAG_PREFIX + category.name(), message);
        if (category == DpsLogCategory.PERFORMANCE) {
            PerformanceLogger.addMetric(message);
        }
    }

    private static String format(String format, Object[] args) {
        // Without arguments the pattern is returned as it is, and a null pattern becomes "null",
        // so text with a literal % logs without error.
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return format;
        }
    }
}
