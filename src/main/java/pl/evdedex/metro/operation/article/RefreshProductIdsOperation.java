/*
 * Requests the article's delivery URL with the product ids media type and checks both the status
 * and the content type. It then reads the "productIds" array into a fresh ArticleDescriptor, and
 * updates and persists the article with it. isShell is copied from the article itself, so the
 * update carries the article's current value. Any bad response ends in a DistributionException
 * before the article is touched.
 */
package pl.evdedex.metro.operation.article;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import javax.inject.Inject;

import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.vo.ArticleDescriptor;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.VersionedEntityMimeTypes;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.utils.HttpUtils;

/**
 * Fetches the product ids of the article (its delivery URL in the product ids media type,
 * {"productIds": ["..."]}) and updates the article with them.
 */
public class RefreshProductIdsOperation extends Operation<OperationProgress> {
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;

    private final Article _article;

    public RefreshProductIdsOperation(Article article) {
        super(true);
        _article = article;
    }

    @Override
    protected void doWork() throws Throwable {
        Request request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(_article.getId())).build();
        // addMimeType returns a request, and only that returned request is the one sent.
        request = _httpUtils.addMimeType(request, VersionedEntityMimeTypes.PRODUCT_IDS);
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ArticleDescriptor descriptor = new ArticleDescriptor();
        try {
            if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.PRODUCT_IDS)) {
                // A non-success status or a wrong content type becomes BAD_RESPONSE, carrying the
                // URL and the status code. The finally block still closes the body.
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid product ids response", null, request.url(), response.code());
            }

            descriptor.isShell = _article.isShell();
            descriptor.productIds = new ArrayList<>();
            // path yields a missing node when there is no "productIds" field, and iterating it
            // yields nothing, so productIds ends up empty rather than null. asText turns a number
            // such as 5 into "5".
            for (JsonNode productId : new ObjectMapper().readTree(response.body().byteStream()).path("productIds")) {
                descriptor.productIds.add(productId.asText());
            }
        } finally {
            // Runs whether the check, the parse or the loop succeeds or throws.
            response.body().close();
        }
        DpsLog.d(DpsLogCategory.ENTITLEMENT, "Product ids of article %s: %s", _article.getId(), descriptor.productIds);
        // Reached only after the body is closed and fully parsed, so a failed request never
        // changes the article.
        _article.updateWith(_key, this, descriptor, false);
        _article.persist();
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
