/*
 * Fills banner fields under the dps.ban. prefix from a Banner or from a CollectionElement wrapping
 * one. The map is cleared before each Banner fill, and isVideo and autoplay are always the string
 * "false".
 */
package pl.evdedex.metro.analytics.metrics;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Banner;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.joins.CollectionElement;

public class BannerMetrics extends AnalyticsMetrics {

    private static int COMPLETE_SIZE = 1;

    public void setMetrics(CollectionElement collectionElement){
        // Null element and non-banner content both reach the log branch, which leaves earlier
        // values in place.
        final ContentElement content = collectionElement != null ? collectionElement.getContentElement() : null;
        if(content instanceof Banner) {
            setMetrics((Banner)content);
        }
        else{
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
        }
    }

    public void setMetrics(Banner banner){
        clearMetrics();
        if(banner != null){
            setData("name", banner.getName());
            setData("title", banner.getTitle());
            // A missing tap action or web link URL removes its key through setData, so absent
            // fields do not appear at all.
            setData("tapAction", banner.getTapAction());
            setData("webLinkUrl", banner.getWebLinkUrl());
            setData("isVideo", "false");
            setData("autoplay", "false");
        }
        else{
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.ban.";
    }
}
