package pl.evdedex.metro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;

/**
 * Storage locations and the one the user selected (stored in the preferences; none means
 * internal). The storage-changed signal fires on the main thread when a volume is mounted or
 * removed.
 */
@Singleton
public class StorageUtils {
    private static final String PREF_VOLUME_ID = "StorageLocationVolumeId";
    private static final String PREF_CAPACITY = "StorageLocationCapacity";

    private final Context _context;
    private final PreferencesService _preferencesService;
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    @Inject
    public StorageUtils(Context context, PreferencesService preferencesService, SignalFactory signalFactory) {
        _context = context;
        _preferencesService = preferencesService;
        _storageChangedSignal = signalFactory.createSignal();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addDataScheme("file");
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                _storageChangedSignal.dispatch(null);
            }
        }, filter);
    }

    public Signal<Void> getStorageChangedSignal() {
        return _storageChangedSignal;
    }

    /**
     * The app's folders of the given type on removable volumes (the first external folder is the
     * internal location). Entries are null for volumes that are not available; the list can be
     * changed.
     */
    public List<File> getExternalStorageDirs(String type) {
        File[] dirs = _context.getExternalFilesDirs(type);
        return dirs.length > 1 ? new ArrayList<File>(Arrays.asList(dirs).subList(1, dirs.length)) : new ArrayList<File>();
    }

    /**
     * The internal location first, then each available removable volume.
     */
    public List<StorageLocation> getLocations() {
        List<StorageLocation> locations = new ArrayList<StorageLocation>();
        locations.add(new StorageLocation(null, _context.getExternalFilesDir(null), 0));
        for (File dir : getExternalStorageDirs(null)) {
            if (dir != null) {
                locations.add(new StorageLocation(dir.getAbsolutePath(), dir, 0));
            }
        }
        return locations;
    }

    /**
     * The location with the given volume id; a selected volume that is not available comes back as
     * a location that cannot be written.
     */
    public StorageLocation getLocation(String volumeId) {
        for (StorageLocation location : getLocations()) {
            if (volumeId == null ? location.isInternal() : volumeId.equals(location.getVolumeId())) {
                return location;
            }
        }
        String capacity = _preferencesService.getString(PREF_CAPACITY);
        return new StorageLocation(volumeId, null, capacity != null ? Long.parseLong(capacity) : 0);
    }

    public String getSelectedLocationVolumeId() {
        return _preferencesService.getString(PREF_VOLUME_ID);
    }

    public void setSelectedLocationVolumeId(String volumeId) {
        _preferencesService.setString(PREF_VOLUME_ID, volumeId);
    }

    public void setSelectedLocationCapacity(Long capacity) {
        _preferencesService.setString(PREF_CAPACITY, capacity != null ? capacity.toString() : null);
    }
}
