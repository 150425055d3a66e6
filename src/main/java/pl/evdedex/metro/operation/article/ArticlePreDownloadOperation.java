/*
 * Fetches the files an article needs before parsing and records how far the article got. doWork
 * decides from the manifest whether the article is HTML and stores the answer in _isHtml.
 * startDownloads then reads that flag to choose between all manifest resources and the single
 * index file. Files already under the article root are not requested again. On success the article
 * is marked ALL_ASSETS if it is HTML, or PRE_DOWNLOADED_ASSETS otherwise.
 */
package pl.evdedex.metro.operation.article;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.downloadmanager.DpsDownloadManager;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.vo.ArticleManifestDescriptor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Downloads what the article needs before it can be parsed and shown: its Article.xml (the
 * manifest's index) or, for a legacy folio, its Folio.xml. An HTML article has no tiles to come
 * later, so all its files come now.
 */
public class ArticlePreDownloadOperation extends AbstractArticleDownloadOperation {

    /**
     * Set in doWork before super.doWork, so startDownloads sees this run's value.
     */
    private boolean _isHtml = false;

    public ArticlePreDownloadOperation(Article article, DownloadTaskProgressListener progressListener,
                                       DpsDownloadManager downloadManager, ThreadUtils threadUtils,
                                       SettingsService settingsService) throws IOException {
        super(article, progressListener, downloadManager, threadUtils, null, settingsService);
    }

    /** The file Article.xml or Folio.xml an article's tiles come from. */
    static String getIndexSource(Article article) {
        ArticleManifestDescriptor manifest = article.getManifest();
        // A manifest's indexHRef takes precedence. Without a manifest or an href, the name is
        // Folio.xml for a legacy folio and Article.xml otherwise.
        return manifest != null && manifest.indexHRef != null ? manifest.indexHRef
                : article.isLegacyFolioFormat() ? "Folio.xml" : "Article.xml";
    }

    @Override
    public void doWork() throws Throwable {
        checkForInterruption();
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning pre-download for article:%s", _article.getId());
        // Only an article with nothing downloaded moves to DOWNLOAD_INITIATED. A later state is
        // left as it is.
        if (_article.isDownloaded(Article.DownloadPart.NOTHING)) {
            _article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
            _article.persist();
        }
        ArticleManifestDescriptor manifest = _article.getManifest();
        _isHtml = manifest != null && manifest.isHtmlIndexType();
        super.doWork();
        // Reached only if super.doWork returned without throwing.
        _article.setDownloaded(_key, this, _isHtml ? Article.DownloadPart.ALL_ASSETS : Article.DownloadPart.PRE_DOWNLOADED_ASSETS);
        _article.persist();
    }

    @Override
    protected void startDownloads() throws Exception {
        // getManifest is not null here when _isHtml is true, because _isHtml is only set true when
        // a manifest exists.
        Collection<String> sources = _isHtml ? _article.getManifest().resources.keySet()
                : Collections.singletonList(getIndexSource(_article));
        for (String source : sources) {
            // Files already present are skipped, so a rerun fetches only what is missing.
            if (!new File(_article.getRoot(), source).exists()) {
                prepareAndStartDownload(source, getMD5(source), true);
            }
        }
    }

    @Override
    protected void onOperationFailure() {
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed pre-download for article:%s", _article.getId());
    }
}
