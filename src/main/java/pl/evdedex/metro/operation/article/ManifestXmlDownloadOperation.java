/*
 * Fetches an article's manifest.xml from the delivery URL built from its manifest href and saves
 * it as manifest.xml in the article root, staging it in the temp root first. doWork checks the
 * href, marks the article as download-initiated if nothing was downloaded yet, builds the
 * entitlement headers and then hands off to the superclass, which calls startDownloads. The
 * headers are kept in a field between those two calls. createEntitlementHeaders is static and
 * package-visible, so SharedResourceJsonDownloadOperation builds its headers the same way. No
 * progress object is reported for this single file.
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
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.enums.AccessState;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Downloads the article's manifest.xml (from its manifest href) into the article root. For
 * protected articles the request carries the entitlement headers, as for manifest.json.
 */
public class ManifestXmlDownloadOperation extends AbstractArticleDownloadOperation {
    /**
     * Only dereferenced for protected articles, inside createEntitlementHeaders.
     */
    @Inject EntitlementService _entitlementService;

    private final Collection _collection;
    /**
     * Null until doWork fills it, which must happen before super.doWork reaches startDownloads.
     */
    private List<NameValuePair> _headers = null;

    public ManifestXmlDownloadOperation(Article article, Collection collection,
                                        DpsDownloadManager downloadManager,
                                        ThreadUtils threadUtils,
                                        SettingsService settingsService) throws IOException {
        super(article, null, downloadManager, threadUtils, null, settingsService);
        _collection = collection;
    }

    /**
     * The x-es-* headers of the collection's and the article's entitlement for a protected
     * article; empty for other articles and without a usable entitlement.
     */
    static List<NameValuePair> createEntitlementHeaders(EntitlementService entitlementService, Article article, Collection collection) {
        // A fresh list on each call, returned empty when no header applies, so callers never get
        // null.
        List<NameValuePair> headers = new ArrayList<>();
        if (article.getAccessState() == AccessState.PROTECTED) {
            // The lookup key is the collection's product ids followed by the article's, joined
            // into one list. For example, collection [a] and article [b, c] give [a, b, c];
            // duplicates are kept as they are.
            Entitlement entitlement = entitlementService.getExistingEntitlement(
                    Lists.newArrayList(Iterables.concat(collection.getProductIds(), article.getProductIds())));
            // Without an existing entitlement, or with one whose isEntitlement is false, no header
            // is added and the request goes out unsigned.
            if (entitlement != null && entitlement.isEntitlement()) {
                headers.add(new BasicNameValuePair("x-es-signature", entitlement.getSignature()));
                headers.add(new BasicNameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
                // The access ticket is sent as the Base64 of its UTF-8 bytes. NO_WRAP keeps line
                // breaks out of the header value.
                headers.add(new BasicNameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
            }
        }
        return headers;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Null, so this download reports no progress of its own.
        return null;
    }

    @Override
    public void doWork() throws Throwable {
        checkForInterruption();
        // Fails before any state is touched, so a missing href leaves the article's download state
        // unchanged.
        if (_article.getManifestHref() == null) {
            throw new IllegalStateException("Missing manifest href. Was an article refresh operation performed?");
        }
        // Files are about to land in the article's folders.
        if (_article.isDownloaded(Article.DownloadPart.NOTHING)) {
            // Only the NOTHING state is raised, so a later state is never lowered on a re-run. It
            // is persisted at once so the change is kept even if the download then fails.
            _article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
            _article.persist();
        }
        // Rebuilt on every run, so the headers reflect the entitlement held at this moment.
        _headers = createEntitlementHeaders(_entitlementService, _article, _collection);
        super.doWork();
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning manifest xml download for article:%s", _article.getId());
        // The saved name must stay manifest.xml, because ManifestXmlParseOperation reads that
        // exact file from the article root.
        prepareAndStartDownload(_settingsService.createDeliveryUrl(_article.getManifestHref()), _article.getTempRoot(), _article.getRoot(), "manifest.xml", null, _headers, true);
    }

    @Override
    protected void onOperationFailure() {
        // Only logs; the failure itself is handled by the superclass.
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed manifest xml download for article:%s", _article.getId());
    }
}
