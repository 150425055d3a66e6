/*
 * Records the name and title of a Collection reached through a CollectionElement under the
 * dps.nested. prefix. The map is cleared first, so a null element or non-collection content leaves
 * it empty and only a debug line is logged.
 */
package pl.evdedex.metro.analytics.metrics;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.joins.CollectionElement;

public class NestedMetrics extends AnalyticsMetrics {

    private static int COMPLETE_SIZE = 2;

    public void setMetrics(CollectionElement collectionElement){
        clearMetrics();
        final ContentElement content = collectionElement != null  ? collectionElement.getContentElement() : null;
        if(content instanceof Collection) {
            Collection collection = (Collection)content;
            setData("name", collection.getName());
            setData("title", collection.getTitle());
        }
        else{
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.nested.";
    }
}
