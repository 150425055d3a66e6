package pl.evdedex.metro.webview;

/**
 * Receives what the injected event bridge reports of the touches on a web page.
 */
public interface JavascriptEventHandler {
    /**
     * @param type     the touch event type (touchstart, touchmove, touchend)
     * @param consumed whether the page handled the event itself
     */
    void onJSEvent(String type, int x, int y, int dx, int dy, boolean consumed);

    /** Whether the web view itself can scroll its page by (dx, dy) at (x, y). */
    boolean canScroll(int x, int y, int dx, int dy);
}
