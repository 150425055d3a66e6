/*
 * Reads an optional properties file of debug switches and copies each boolean entry into
 * PreferencesService under the entry's own name. A missing file does nothing. An unreadable file
 * is logged and skipped before any preference is written, so a failed read changes nothing.
 */
package pl.evdedex.metro.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;

/**
 * Debug switches (such as EnableTileDownloadUi) can be put in a file backdoor.properties
 * ("name=true" lines) in the app's external files folder; loading it stores them in the
 * preferences. Entries that are not true/false are ignored.
 */
@Singleton
public class BackdoorUtils {
    private static final String BACKDOOR_FILE = "backdoor.properties";

    private final Context _context;
    private final PreferencesService _preferencesService;

    @Inject
    public BackdoorUtils(Context context, PreferencesService preferencesService) {
        _context = context;
        _preferencesService = preferencesService;
    }

    public void loadBackdoorFile() {
        File dir = _context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is not available, and then the
        // internal files folder is searched instead.
        File file = new File(dir != null ? dir : _context.getFilesDir(), BACKDOOR_FILE);
        if (!file.isFile()) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.SETTINGS, e, "Cannot read %s", file);
            return;
        }
        // Entries are applied in no fixed order, and each one overwrites any existing preference
        // of the same name.
        for (String name : properties.stringPropertyNames()) {
            String value = properties.getProperty(name).trim();
            // The trim lets "name = true " match. Both this check and parseBoolean ignore case, so
            // "TRUE" stores true and "False" stores false.
            if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                DpsLog.d(DpsLogCategory.SETTINGS, "Backdoor setting %s = %s", name, value);
                _preferencesService.setBoolean(name, Boolean.parseBoolean(value));
            }
        }
    }
}
