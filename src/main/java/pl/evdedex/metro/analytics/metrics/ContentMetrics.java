/*
 * Records product ids, department, access state, hidden flag and short title of an Article reached
 * through a CollectionElement, under the dps.cont. prefix. The map is cleared first, so a null
 * element or non-article content leaves it empty.
 */
package pl.evdedex.metro.analytics.metrics;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.joins.CollectionElement;

public class ContentMetrics extends AnalyticsMetrics{

    private static int COMPLETE_SIZE = 5;

    public void setMetrics(CollectionElement collectionElement){
        clearMetrics();
        final ContentElement content = collectionElement != null ? collectionElement.getContentElement() : null;
        if(content instanceof Article) {
            Article article = (Article) content;
            // The product ids are stored as their toString text, not as the object returned by
            // getProductIds.
            setData("productId", article.getProductIds().toString());
            setData("department", article.getDepartment());
            setData("access", article.getAccessState());
            setData("hidden", article.hideFromBrowsePage());
            setData("shortTitle", article.getShortTitle());
        }
        else{
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing CollectionElement");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.cont.";
    }
}
