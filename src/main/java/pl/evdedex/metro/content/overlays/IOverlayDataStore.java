package pl.evdedex.metro.content.overlays;

/**
 * Keeps the state of an article's overlays (such as the shown state of a multi-state overlay) while
 * their views come and go with the lifecycle windows.
 */
public interface IOverlayDataStore {
    Object getOverlayData(String overlayId);

    void setOverlayData(String overlayId, Object data);
}
