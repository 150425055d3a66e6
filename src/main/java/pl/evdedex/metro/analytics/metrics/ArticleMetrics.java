/*
 * Fills article name, title and author under the dps.article. prefix, either from an Article or by
 * unwrapping a CollectionElement whose content is an Article. Filling from an Article clears the
 * map first, so fields from a previous article never linger.
 */
package pl.evdedex.metro.analytics.metrics;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.joins.CollectionElement;

public class ArticleMetrics extends AnalyticsMetrics {

    private static int COMPLETE_SIZE = 3;

    public ArticleMetrics(){

    }

    public ArticleMetrics(Article article){
        setMetrics(article);
    }

    public void setMetrics(CollectionElement collectionElement){
        // A null element gives null content, and instanceof is false for null, so both cases fall
        // to the log branch.
        final ContentElement content = collectionElement != null  ? collectionElement.getContentElement() : null;
        if(content instanceof Article) {
            setMetrics((Article)content);
        }
        else{
            // This branch does not clear the map, so values from an earlier article remain.
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
        }
    }

    public void setMetrics(Article article){
        clearMetrics();
        if(article != null){
            // A null or blank name, title or author removes that key rather than storing it.
            setData("name", article.getName());
            setData("title", article.getTitle());
            setData("author", article.getAuthor());
        }
        else{
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing Article");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.article.";
    }
}
