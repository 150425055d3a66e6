/*
 * Possible recipients of a gesture: the web view, central handling, or unknown.
 */
package pl.evdedex.metro.webview;

public enum GestureTarget {
    WEBVIEW,
    CENTRAL,
    UNKNOWN
}
