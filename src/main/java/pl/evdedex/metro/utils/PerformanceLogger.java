/*
 * Static collector of log lines shared by every thread. The add methods put a timestamped line
 * into one of two lists, but only while the flag is on. The write methods append a list's lines to
 * its own file and then empty the list. Each list is its own lock, so adding and writing on the
 * same list never interleave.
 */
package pl.evdedex.metro.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;

/**
 * Performance log switched on and off at run time (debug menu). While it is on, PERFORMANCE log
 * messages and HTTP calls are collected; the write methods append them to files in the app's
 * external files folder and start a new collection.
 */
public class PerformanceLogger {
    /**
     * Volatile so a switch made on one thread is seen by HTTP and logging threads. It is checked
     * only when adding, so lines already collected are still written after it is turned off.
     */
    public static volatile boolean isPerformanceLogEnabled = false;

    private static final String METRIC_FILE = "performance_metrics.txt";
    private static final String NETWORK_LOG_FILE = "network_log.txt";
    private static final List<String> _metrics = new ArrayList<String>();
    private static final List<String> _networkLog = new ArrayList<String>();

    public static void addMetric(String message) {
        add(_metrics, message);
    }

    public static void addNetworkLog(String message) {
        add(_networkLog, message);
    }

    public static void writePerformanceMetricToFile() {
        write(METRIC_FILE, _metrics);
    }

    public static void deletePerformanceMetricFile() {
        File file = getFile(METRIC_FILE);
        if (file.exists() && !file.delete()) {
            DpsLog.w(DpsLogCategory.PERFORMANCE, "Cannot delete %s", file);
        }
    }

    public static void writeNetworkLog() {
        write(NETWORK_LOG_FILE, _networkLog);
    }

    private static void add(List<String> lines, String message) {
        if (isPerformanceLogEnabled) {
            synchronized (lines) {
                // A new formatter is made per call because each list has its own lock, so two
                // lines can be formatted at the same time on different threads.
                lines.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message);
            }
        }
    }

    private static File getFile(String name) {
        Context context = MainApplication.getAppContext();
        File dir = context.getExternalFilesDir(null);
        // Falls back to the internal files folder when external storage is unavailable.
        return new File(dir != null ? dir : context.getFilesDir(), name);
    }

    private static void write(String name, List<String> lines) {
        File file = getFile(name);
        synchronized (lines) {
            // Opened in append mode, so each write adds to what earlier writes left in the file.
            try (Writer writer = new FileWriter(file, true)) {
                for (String line : lines) {
                    writer.write(line);
                    writer.write('\n');
                }
                // Cleared only after every line is written; when the write fails, the lines stay
                // for the next attempt.
                lines.clear();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Cannot write %s", file);
            }
        }
    }
}
