/*
 * Describes an article overlay under the dps.rich. prefix: its id, a type chosen from the
 * overlay's class, and the source URL for video overlays. Two shared instances carry only an
 * engagement value. getPageName reads the id key instead of the name key.
 */
package pl.evdedex.metro.analytics.metrics;

import pl.evdedex.metro.articlemodel.ButtonOverlay;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.articlemodel.VideoOverlay;
import pl.evdedex.metro.articlemodel.WebviewOverlay;
import pl.evdedex.metro.articlemodel.parser.OverlayType;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;

public class OverlayMetrics extends AnalyticsMetrics {

    private static int COMPLETE_SIZE = 6;

    /**
     * These instances are shared; calling setMetrics on one would clear its engagement value for
     * every holder, since setMetrics clears the whole map.
     */
    public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);
    public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(EngagementType.USER_INITIATED);

    public OverlayMetrics(EngagementType engagementType){
        // Only the engagement key is set; its toString gives "autoPlay" or "userInitiated".
        setData("engagement", engagementType);
    }

    public OverlayMetrics(Overlay overlay){
        setMetrics(overlay);
    }

    public void setMetrics(Overlay overlay){
        clearMetrics();
        // A null overlay leaves the map empty because it was cleared just above.
        if(overlay != null){
            setData("id", overlay.id);
            if (overlay instanceof VideoOverlay) {
                setData("type", OverlayType.VIDEO);
                setData("url", ((VideoOverlay)overlay).source);
            } else if (overlay instanceof ButtonOverlay){
                setData("type", OverlayType.HYPERLINK);
            } else if (overlay instanceof WebviewOverlay) {
                setData("type", OverlayType.WEBVIEW);
            } else {
                // An unrecognized overlay class keeps its id but gets no type key.
                DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
            }

        }
        else{
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.rich.";
    }

    @Override
    public String getPageName(){
        // Returns null when no id is stored or the id is not a String.
        Object pageName = getData("id");
        pageName = pageName instanceof String ? (String)pageName : null;
        return (String)pageName;
    }



    public enum EngagementType{
        USER_INITIATED("userInitiated"),
        AUTO_PLAY("autoPlay");

        private final String _value;

        EngagementType(final String value){
            _value = value;
        }

        @Override
        public String toString(){
            return _value;
        }

    }
}
