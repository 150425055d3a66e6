/*
 * Re-reads manifest.json from the article root without any network access. Each shared resource in
 * it is paired with the stored article-to-shared-resource joins whose resource has the same href.
 * The pairs go into the descriptor's map, and the descriptor is set on the article. Nothing is
 * persisted here.
 */
package pl.evdedex.metro.operation.article;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.articlemodel.parser.ManifestJsonReader;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.joins.ArticleSharedResource;
import pl.evdedex.metro.model.vo.ManifestJsonDescriptor;
import pl.evdedex.metro.model.vo.Resource;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.utils.factories.StreamFactory;

/**
 * Gives the article its manifest.json again (it is kept in memory only), with the shared resource
 * joins stored for it, without asking the server; a resource without a join is left for
 * ManifestJsonParseOperation.
 */
public class SetArticleSharedResourcesOperation extends Operation<OperationProgress> {
    @Inject ManifestJsonReader _manifestJsonReader;
    @Inject StreamFactory _streamFactory;

    private final Article _article;

    public SetArticleSharedResourcesOperation(Article article) {
        super(false);
        _article = article;
    }

    @Override
    protected void doWork() throws Throwable {
        ManifestJsonDescriptor descriptor = _manifestJsonReader.readManifestJson(
                _streamFactory.createFileInputStream(new File(_article.getRoot(), "manifest.json")));
        List<ArticleSharedResource> articleSharedResources = _article.getArticleSharedResources();
        // Every shared resource is compared with every join. If two joins carry the same href, the
        // later one in the list replaces the earlier one in the map.
        for (Resource resource : descriptor.sharedResources) {
            for (ArticleSharedResource articleSharedResource : articleSharedResources) {
                Resource joined = articleSharedResource.getResource();
                // A join without a resource never matches.
                if (joined != null && resource.href.equals(joined.href)) {
                    descriptor.articleSharedResources.put(resource, articleSharedResource);
                }
            }
        }
        // For example, "3 of 5" means two shared resources still have no join and are left
        // unpaired here.
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Article %s has %d of %d shared resources", _article.getId(),
                descriptor.articleSharedResources.size(), descriptor.sharedResources.size());
        // Set even when nothing matched, so the article always gets the re-read manifest.
        _article.setManifestJson(descriptor);
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
