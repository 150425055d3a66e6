package pl.evdedex.metro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The application's own stored preferences (the default SharedPreferences). A key is either a
 * String or a string resource id whose text is the key. Setting a null value removes the key.
 */
@Singleton
public class PreferencesService {
    private final Context _context;
    private final SharedPreferences _preferences;

    @Inject
    public PreferencesService(Context context) {
        _context = context;
        _preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key) {
        return _preferences.getString(key, null);
    }

    public void setString(String key, String value) {
        if (value == null) {
            _preferences.edit().remove(key).apply();
        } else {
            _preferences.edit().putString(key, value).apply();
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return _preferences.getBoolean(key, defaultValue);
    }

    /** The stored value, or null when it was never set. */
    public Boolean getBoolean(int keyResId) {
        String key = _context.getString(keyResId);
        return _preferences.contains(key) ? _preferences.getBoolean(key, false) : null;
    }

    public void setBoolean(String key, boolean value) {
        _preferences.edit().putBoolean(key, value).apply();
    }

    public void setBoolean(int keyResId, boolean value) {
        _preferences.edit().putBoolean(_context.getString(keyResId), value).apply();
    }
}
