/*
 * Turns an article's manifest.json into database links to shared resources. It reads the file from
 * the article root unless a parsed descriptor is already cached on the article. For each listed
 * shared resource that has no join yet, it fetches the resource's descriptor over HTTP, gets or
 * creates and persists the SharedResource entity, and maps it to an ArticleSharedResource join. An
 * existing join is reused when it points at the same entity. It ends by updating the purge
 * blockers for the article's shared resources. The service fields come from the injection adapter;
 * the file, stream and reader helpers come from the constructor.
 */
package pl.evdedex.metro.operation.article;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.articlemodel.parser.ManifestJsonReader;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.joins.ArticleSharedResource;
import pl.evdedex.metro.model.vo.ManifestJsonDescriptor;
import pl.evdedex.metro.model.vo.Resource;
import pl.evdedex.metro.model.vo.SharedResourceDescriptor;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.operation.purge.PurgeManager;
import pl.evdedex.metro.utils.FileUtils;
import pl.evdedex.metro.utils.HttpUtils;
import pl.evdedex.metro.utils.factories.StreamFactory;

public class ManifestJsonParseOperation extends Operation<OperationProgress> {
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject PurgeManager _purgeManager;

    private final Article _article;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    public ManifestJsonParseOperation(final Article article,
                                      final FileUtils fileUtils,
                                      final StreamFactory streamFactory,
                                      final ManifestJsonReader manifestJsonReader) {
        super(false);
        _article = article;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable {

        // The absolute root path is used both to locate manifest.json and in the log lines.
        String basePath = _article.getRoot().getAbsolutePath();
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for article %s at path %s", _article.getId(), basePath);

        // InputStream to the json file off this article's root
        if(_article.getManifestJson() == null) {
            // Parsed only when the article has no cached descriptor, so later runs reuse the
            // stored result and skip file access.
            File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            ManifestJsonDescriptor descriptor = _manifestJsonReader.readManifestJson(isManifestJson);
            _article.setManifestJson(descriptor);
        }

        ManifestJsonDescriptor jsonDescriptor = _article.getManifestJson();

        // Snapshot of the existing joins, taken once before the loop. Joins created inside the
        // loop are tracked through the descriptor's map instead.
        List<ArticleSharedResource> articleSharedResources = _article.getArticleSharedResources();
        for (Resource resource : jsonDescriptor.sharedResources) {
            // Resources that already have a join in the descriptor's map are skipped without any
            // network call.
            if(!jsonDescriptor.articleSharedResources.containsKey(resource)) {
                // The resource's href is turned into a delivery URL the same way article content
                // is.
                Request request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(resource.href)).build();
                Response response = _httpUtils.getHttpClient().newCall(request).execute();
                SharedResourceDescriptor sharedResourceDescriptor;
                try {
                    // A non-success status throws DistributionException carrying the URL and
                    // status code. The finally block still closes the body, on both the success
                    // and failure paths.
                    if (!response.isSuccessful()) {
                        throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, request.url(), response.code());
                    }
                    sharedResourceDescriptor = parseGetSharedResourceResponse(response.body().byteStream());
                } finally {
                    response.body().close();
                }
                // The publication id is set on the descriptor before the lookup, so the entity is
                // tied to this article's publication.
                sharedResourceDescriptor.publicationId = _article.getPublication().getEntityId();
                SharedResource sharedResource = _entityFactory.getOrCreateSharedResource(sharedResourceDescriptor);
                sharedResource.persist();

                // The check for an existing join and the creation of a new one run under the
                // shared DATABASE_LOCK. Another holder of that lock cannot interleave between
                // them.
                synchronized (ArticleSharedResource.DATABASE_LOCK) {
                    for(ArticleSharedResource articleSharedResource : articleSharedResources) {
                        // Compares by reference, so only a join holding this exact SharedResource
                        // instance matches.
                        if(articleSharedResource.getSharedResource() == sharedResource)
                            jsonDescriptor.articleSharedResources.put(resource, articleSharedResource);
                    }
                    // A matching existing join was mapped above, so no new join is created for
                    // this resource.
                    if(jsonDescriptor.articleSharedResources.containsKey(resource))
                        continue;

                    // No existing join matched. A new one is created, persisted, and recorded in
                    // the descriptor's map.
                    ArticleSharedResource articleSharedResource = _entityFactory.createArticleSharedResource(_article, resource, sharedResource);
                    articleSharedResource.persist();
                    jsonDescriptor.articleSharedResources.put(resource, articleSharedResource);
                }
            }
        }

        // Runs after all joins exist, so the blockers reflect every shared resource linked above.
        _purgeManager.updateSharedResourcePurgeBlockers(_article, false);

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for article %s at path %s", _article.getId(), basePath);
    }

    /**
     * Reads the whole JSON body as a tree and keeps only the top-level "href" text. path returns a
     * missing node when the key is absent, and textValue then yields null. So a body without a
     * textual href leaves selfHref null instead of throwing.
     */
    private SharedResourceDescriptor parseGetSharedResourceResponse(InputStream in) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(in);
        JsonNode hrefNode = rootNode.path("href");
        SharedResourceDescriptor descriptor = new SharedResourceDescriptor();
        descriptor.selfHref = hrefNode.textValue();
        return descriptor;
    }

    @Override
    public String getThreadDescription() {
        // Identifies the work by article id alone.
        return _article.getId();
    }
}
