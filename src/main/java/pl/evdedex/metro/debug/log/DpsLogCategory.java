package pl.evdedex.metro.debug.log;

import pl.evdedex.metro.utils.PerformanceLogger;

/**
 * Log categories. The category name is the log tag. PERFORMANCE messages are only written while
 * the performance log is switched on (debug menu); every other category is always on.
 */
public enum DpsLogCategory {
    ACTIVITY, ANALYTICS, ARTICLE_CONTROLLER, ARTICLE_DOWNLOAD, ARTICLE_PROCESSING, ARTICLE_UPDATE, ARTICLE_VIEW,
    AUTH_VIEW, BITMAP_POOLING, BROWSE_PAGE_DOWNLOAD, BROWSE_VIEW, DATABASE, DOWNLOAD, DOWNSAMPLING, DRAWER,
    ENTITLEMENT, ENTITY_DOWNLOAD, FILE_PURGE, JS_BRIDGE, MEMORY, METERING, MODEL, NAVIGATION_CONTROLLER, NETWORK,
    OFFERS, OPERATIONS, OVERLAYS, PARSING, PDF, PERFORMANCE, PINNING, PREFLIGHT, PURCHASING, SETTINGS,
    SHARED_RESOURCE, VIEW_CONTROLLER, WEBVIEW;

    public boolean isEnabled() {
        return this != PERFORMANCE || PerformanceLogger.isPerformanceLogEnabled;
    }
}
