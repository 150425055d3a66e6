/*
 * Single query on whether viewer navigation is enabled for HTML content.
 */
package pl.evdedex.metro.webview;

public interface IHtmlContract {
    boolean isViewerNavigationEnabled();
}
