/*
 * Seeds the map with two dps.app. entries: a viewer type of Development or Distribution, chosen by
 * whether the build is a development build, and a fixed viewer version string.
 */
package pl.evdedex.metro.analytics.metrics;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.utils.ConfigurationUtils;

public class AppMetrics extends AnalyticsMetrics{

    public static String APP_PREFIX = "dps.app.";

    private static int COMPLETE_SIZE = 9;

    public AppMetrics() {
        boolean isDevelopment = ConfigurationUtils.isDevelopmentBuild(MainApplication.getAppContext());
        _metrics.put(APP_PREFIX + "viewerType", isDevelopment ? "Development" : "Distribution");
        _metrics.put(APP_PREFIX + "viewerVer", "2015.6.0");
    }

    @Override
    public String getPrefix() {
        return APP_PREFIX;
    }
}
