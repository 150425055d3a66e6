/*
 * Records collection name, title, type and layout name under the dps.col. prefix, plus a separate
 * open count that survives only until the next fill. Built from a CollectionElement, the type is
 * HOME when getCollection() returns null and STATIC otherwise. DYNAMIC and MENU come only from
 * calling the two-argument overload directly.
 */
package pl.evdedex.metro.analytics.metrics;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.joins.CollectionElement;

public class CollectionMetrics extends AnalyticsMetrics {

    private static int COMPLETE_SIZE = 5;

    public void setMetrics(CollectionElement collectionElement){
        final ContentElement content = collectionElement != null ?  collectionElement.getContentElement() : null;
        if(content instanceof Collection) {
                // Example: an element with no collection gives HOME, stored under dps.col.type and
                // rendered as "home".
                final CollectionType type = collectionElement.getCollection() == null
                        ? CollectionType.HOME
                        : CollectionType.STATIC;

                setMetrics((Collection) content, type);
        }
        else{
            clearMetrics();
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
        }
    }

    /**
     * The collection must be non-null; getName on null throws NullPointerException before anything
     * is stored.
     */
    public void setMetrics(Collection collection, CollectionType type){
        clearMetrics();
        setData("name", collection.getName());
        setData("title", collection.getTitle());
        setData("type", type);

        if(collection.getLayout() != null){
            setData("layoutName", collection.getLayout().getName());
        }
        else{
            // Passing null removes any layoutName left from an earlier collection.
            setData("layoutName", null);
        }
    }

    public String getCollectionName(){
        String value = null;
        try {
            // The key matches getPrefix() + "name"; when it is absent, get returns null, toString
            // throws, and the catch makes the method return null.
            value = _metrics.get("dps.col.name").toString();
        }
        catch (final NullPointerException e){
            //ignore
        }
        return value;
    }

    public void setCollectionOpenCount(int count){
        // Zero is stored as a real count; only negatives, such as -1, remove the key.
        if(count < 0){
            _metrics.remove("dps.col.count");
        }
        else{
            _metrics.put("dps.col.count", count);
        }
    }

    @Override
    public String getPrefix() {
        return "dps.col.";
    }

    /**
     * toString gives the lowercase label, so STATIC reads as "static" wherever the stored value is
     * turned to text.
     */
    public enum CollectionType{
        STATIC("static"),
        DYNAMIC("dynamic"),
        MENU("menu"),
        HOME("home");

        private final String _value;

        CollectionType(final String value){
            _value = value;
        }

        @Override
        public String toString(){
            return _value;
        }

    }
}
