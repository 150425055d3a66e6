/*
 * Records where a navigation came from: entity type, name, title and gesture of the content under
 * a CollectionElement, under the dps.ref. prefix. clearMetrics is overridden to remove only these
 * four keys, through setData, leaving any other entries in the map untouched.
 */
package pl.evdedex.metro.analytics.metrics;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.joins.CollectionElement;

public class ReferralMetrics extends AnalyticsMetrics {

    private static int COMPLETE_SIZE = 4;

    public void setMetrics(CollectionElement collectionElement, GestureType gesture){
        clearMetrics();
        if(collectionElement != null) {
            // Content must be non-null here; an element with null content throws at getName below.
            final ContentElement content = collectionElement.getContentElement();

            if(content instanceof Collection) {
                setData("type", EntityType.COLLECTION);
            }
            else if(content instanceof Article) {
                setData("type", EntityType.ARTICLE);
            }

            setData("name", content.getName());
            setData("title", content.getTitle());
            // A null gesture removes the key, so only name and title remain.
            setData("gesture", gesture);

        }
        else{
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
        }
    }

    @Override
    protected void clearMetrics(){
        // Each null routes through setData, which prefixes the name, so "type" removes
        // dps.ref.type.
        setData("type", null);
        setData("name", null);
        setData("title", null);
        setData("gesture", null);
    }

    @Override
    public String getPrefix() {
        return "dps.ref.";
    }

    public enum EntityType{
        COLLECTION("collection"),
        ARTICLE("article");

        private final String _value;

        EntityType(final String value){
            _value = value;
        }

        @Override
        public String toString(){
            return _value;
        }

    }

    /**
     * toString gives the lowercase label, e.g. NAVTO reads as "navto".
     */
    public enum GestureType{
        CLICK("click"),
        SWIPE("swipe"),
        UP("up"),
        BACK("back"),
        NAVTO("navto"),
        SCROLL("scroll");

        private final String _value;

        GestureType(final String value){
            _value = value;
        }

        @Override
        public String toString(){
            return _value;
        }

    }

}
