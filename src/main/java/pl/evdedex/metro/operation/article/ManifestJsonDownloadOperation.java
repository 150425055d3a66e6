/*
 * Downloads one article's manifest.json into the article's root directory, using a temporary root
 * on the way, through the download machinery of AbstractArticleDownloadOperation. doWork builds
 * the delivery URL from the article's content href. For protected articles it also builds signed
 * entitlement headers from an existing entitlement that matches the combined collection and
 * article product ids. It then passes control to the base doWork. startDownloads reads the URL and
 * headers that doWork stored, so doWork must set them first. Success is only logged. Failure is
 * logged and also reported as an ArticleDownloadError client event.
 */
package pl.evdedex.metro.operation.article;

import android.util.Base64;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.downloadmanager.DpsDownloadManager;
import pl.evdedex.metro.downloadmanager.DpsDownloadTask;
import pl.evdedex.metro.entitlement.Entitlement;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.logging.LoggingService;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.enums.AccessState;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

public class ManifestJsonDownloadOperation extends AbstractArticleDownloadOperation {
    /**
     * Injected by ManifestJsonDownloadOperation$$InjectAdapter; only used for protected articles.
     */
    @Inject EntitlementService _entitlementService;
    /**
     * Null until doWork fills it in; startDownloads passes it straight to the download.
     */
    private String _manifestJsonUrl = null;
    /**
     * Stays an empty list when the article is not protected or no usable entitlement exists.
     */
    private List<NameValuePair> _headers = null;

    protected final Article _article;
    protected final Collection _collection;

    public ManifestJsonDownloadOperation(Article article, Collection collection,
                                         DpsDownloadManager downloadManager,
                                         ThreadUtils threadUtils,
                                         SettingsService settingsService) throws IOException {
        super(article, null, downloadManager, threadUtils, null, settingsService, false);
        _article = article;
        _collection = collection;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        return null;
    }

    @Override
    public void doWork() throws Throwable {
        // Check if others would like to cancel this operation
        checkForInterruption();

        // A null result means there is no URL to download. It aborts with IllegalStateException
        // before any download starts.
        _manifestJsonUrl = _settingsService.createDeliveryUrl(_article.getContentHref());
        if(_manifestJsonUrl == null)
            throw new IllegalStateException("Missing manifest json url. Was an article refresh operation performed?");

        // A fresh list on each run, so a repeated doWork does not pile up duplicate headers.
        _headers = new ArrayList<>();
        // Only PROTECTED articles carry entitlement headers; other access states download without
        // them.
        if (_article.getAccessState() == AccessState.PROTECTED) {
            // The lookup gets the collection's product ids followed by the article's, in one list.
            // For example, collection ["a"] and article ["b"] give ["a","b"].
            Entitlement entitlement = _entitlementService.getExistingEntitlement(
                    Lists.newArrayList(
                            Iterables.concat(
                                    _collection.getProductIds(),
                                    _article.getProductIds()
                            )
                    )
            );
            // A null entitlement, or one whose isEntitlement is false, leaves the headers empty,
            // and the download still proceeds.
            if (entitlement != null && entitlement.isEntitlement()) {
                _headers.add(new BasicNameValuePair("x-es-signature", entitlement.getSignature()));
                _headers.add(new BasicNameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
                // The access ticket is sent as UTF-8 bytes in Base64. NO_WRAP keeps line breaks
                // out of the header value.
                _headers.add(new BasicNameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
            }
        }

        // Called only after the URL and headers are ready, so the base's download path sees them.
        super.doWork();
    }

    @Override
    protected void prepareDownloads() throws Exception {}

    @Override
    protected void startDownloads() throws Exception {
        // Fetches the file named manifest.json, using the article's temp root and final root, with
        // the headers built in doWork.
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json download for article:%s", _article.getId());
        // Begin download
        prepareAndStartDownload(_manifestJsonUrl, _article.getTempRoot(), _article.getRoot(), "manifest.json", null, _headers, true);
    }

    @Override
    protected void onOperationSuccess() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful manifest json download for article:%s", _article.getId());
    }

    @Override
    protected void onOperationFailure() {
        // The same message goes to the local warning log and to the remote log event, keyed by the
        // article id.
        String errorMessage = "Failed manifest json download for article: " + _article.getId();
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMessage);
        _loggingService.createLogBuilder()
                .setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage)
                .send();
    }
}
