/*
 * Opens named preference files through the injected context, so callers can get them from an
 * injectable singleton.
 */
package pl.evdedex.metro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens the application's SharedPreferences files.
 */
@Singleton
public class SharedPreferencesFactory {
    private final Context _context;

    @Inject
    public SharedPreferencesFactory(Context context) {
        _context = context;
    }

    /**
     * The name and mode go straight to Context.getSharedPreferences.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return _context.getSharedPreferences(name, mode);
    }
}
