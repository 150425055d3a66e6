package pl.evdedex.metro.utils;

import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils {
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private final Context _context;

    @Inject
    public FileUtils(Context context) {
        _context = context;
    }

    public File createFile(String path) {
        return new File(path);
    }

    /**
     * Deletes a file, or a folder with everything in it, and returns the bytes of the files
     * deleted. With a filter only the files it accepts go; a folder then stays while it still holds
     * files. Throws when something that should go cannot be deleted.
     */
    public long recursiveDelete(File file, FileFilter filter) throws IOException {
        long bytes = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                bytes += recursiveDelete(child, filter);
            }
            String[] left = file.list();
            if (left != null && left.length > 0) {
                return bytes;
            }
        } else if (filter != null && !filter.accept(file)) {
            return 0;
        } else {
            bytes = file.length();
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Unable to delete " + file);
        }
        return bytes;
    }

    /**
     * The size as a number (at most one decimal) and its unit, e.g. ("1.5", "GB").
     */
    public Pair<String, String> getReadableFileSize(long bytes) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return new Pair<String, String>(new DecimalFormat("#,##0.#").format(size), SIZE_UNITS[unit]);
    }

    /**
     * Free bytes where content is stored (the external files folder, or the internal one when
     * there is no external storage).
     */
    public long getAvailableSpaceOnSdCard() {
        File dir = _context.getExternalFilesDir(null);
        return (dir != null ? dir : _context.getFilesDir()).getUsableSpace();
    }

    /**
     * File names taken from downloads may be stored in composed (NFC) or decomposed (NFD) Unicode
     * form. Returns the form of the path that exists on disk, or the path unchanged.
     */
    public String normalizeUnicodeInFilePath(String path) {
        if (path == null || new File(path).exists()) {
            return path;
        }
        for (Normalizer.Form form : new Normalizer.Form[]{Normalizer.Form.NFC, Normalizer.Form.NFD}) {
            String normalized = Normalizer.normalize(path, form);
            if (new File(normalized).exists()) {
                return normalized;
            }
        }
        return path;
    }
}
