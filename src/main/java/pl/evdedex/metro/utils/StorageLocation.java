package pl.evdedex.metro.utils;

import java.io.File;

/**
 * A place to keep content: the internal location (volume id null) or a removable volume, known
 * by the path of the app's folder on it. A volume that is not mounted has no folder; its
 * capacity is the last one remembered.
 */
public class StorageLocation {
    private final String _volumeId;
    private final File _dir;
    private final long _knownCapacity;

    public StorageLocation(String volumeId, File dir, long knownCapacity) {
        _volumeId = volumeId;
        _dir = dir;
        _knownCapacity = knownCapacity;
    }

    public String getVolumeId() {
        return _volumeId;
    }

    public boolean isInternal() {
        return _volumeId == null;
    }

    public boolean canWrite() {
        return _dir != null && _dir.canWrite();
    }

    public long getTotalBytes() {
        return _dir != null ? _dir.getTotalSpace() : _knownCapacity;
    }

    public long getFreeBytes() {
        return _dir != null ? _dir.getUsableSpace() : 0;
    }
}
