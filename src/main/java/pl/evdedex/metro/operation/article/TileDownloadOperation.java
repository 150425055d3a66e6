/*
 * Downloads only the missing files of one tile of an article, then marks the tile installed and
 * persists it. doWork collects those asset sources of the tile that have no file under the article
 * root yet. Only when some are missing does it hand over to the parent's download work, which
 * calls startDownloads to queue each source with its MD5. A tile already installed is skipped
 * entirely.
 */
package pl.evdedex.metro.operation.article;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import pl.evdedex.metro.articlemodel.Asset;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.downloadmanager.DpsDownloadManager;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Tile;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Downloads the files one tile shows that are not there yet, ahead of the rest of the article,
 * and then installs the tile.
 */
public class TileDownloadOperation extends AbstractArticleDownloadOperation {
    private final Tile _tile;
    /**
     * Insertion-ordered set: a source listed by several assets is queued once, in the order the
     * tile lists them.
     */
    private final Set<String> _sources = new LinkedHashSet<>();

    public TileDownloadOperation(Article article, Tile tile, DownloadTaskProgressListener progressListener,
                                 DpsDownloadManager downloadManager, ThreadUtils threadUtils,
                                 BackgroundExecutor backgroundExecutor, SettingsService settingsService) throws IOException {
        super(article, progressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);
        _tile = tile;
    }

    @Override
    public void doWork() throws Throwable {
        checkForInterruption();
        if (!_tile.isInstalled()) {
            for (Asset asset : _tile.getTileData().assets) {
                // Sources resolve against the article root; a file already there is not downloaded
                // again.
                if (!new File(_article.getRoot(), asset.source).exists()) {
                    _sources.add(asset.source);
                }
            }
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Downloading %d files of tile %d of article:%s", _sources.size(), _tile.getTileData().index, _article.getId());
            // With nothing missing, the parent's download work is skipped, yet the tile is still
            // marked installed below.
            if (!_sources.isEmpty()) {
                super.doWork();
            }
            // Reached only when the parent's work returns without throwing, so a failed download
            // leaves the tile uninstalled for a later attempt.
            _tile.setInstalled(true);
            _tile.persist();
        }
    }

    @Override
    protected void startDownloads() throws Exception {
        for (String source : _sources) {
            prepareAndStartDownload(source, getMD5(source), true);
        }
    }

    @Override
    protected void onOperationFailure() {
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed download of tile %d of article:%s", _tile.getTileData().index, _article.getId());
    }
}
