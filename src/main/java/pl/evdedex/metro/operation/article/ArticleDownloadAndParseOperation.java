/*
 * Brings an article to the installed state in one pass. It parses the index XML into tiles if that
 * is not yet done, collects the file names still missing under the article root, and downloads
 * them through the inherited download step. It then runs a set-downloaded operation for each tile
 * and marks the article ALL_ASSETS. _sources is filled in doWork before super.doWork and is the
 * list that startDownloads requests. Interruption is checked before the parse and before sources
 * are collected. A failing tile operation rethrows its throwable and stops the install.
 */
package pl.evdedex.metro.operation.article;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import pl.evdedex.metro.articlemodel.Asset;
import pl.evdedex.metro.articlemodel.TileData;
import pl.evdedex.metro.articlemodel.parser.ArticleXmlReader;
import pl.evdedex.metro.articlemodel.parser.FolioXmlReader;
import pl.evdedex.metro.collectionview.controller.ArticleViewUtils;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.downloadmanager.DpsDownloadManager;
import pl.evdedex.metro.logging.LoggingService;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Tile;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.vo.ArticleManifestDescriptor;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.utils.FileUtils;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.StreamFactory;

/**
 * Parses the article's Article.xml (or the Folio.xml of a legacy folio) into its tiles, unless
 * the article is an HTML article or is already parsed, then downloads the article's other files:
 * those its manifest lists, or for a legacy folio those its tiles use. When all are there the
 * article and its tiles are installed.
 */
public class ArticleDownloadAndParseOperation extends AbstractArticleDownloadOperation {
    @Inject EntityFactory _entityFactory;
    @Inject OperationFactory _operationFactory;

    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ArticleXmlReader _articleXmlReader;
    private final FolioXmlReader _folioXmlReader;
    private final ArticleViewUtils _articleViewUtils;
    /**
     * Relative file names under the article root still to download. The LinkedHashSet drops
     * duplicates, such as two tiles using one asset, and keeps the order in which names were
     * found, which is the order downloads start.
     */
    private final Set<String> _sources = new LinkedHashSet<>();

    public ArticleDownloadAndParseOperation(Article article, DownloadTaskProgressListener progressListener,
                                            DpsDownloadManager downloadManager, ThreadUtils threadUtils,
                                            SettingsService settingsService, FileUtils fileUtils,
                                            StreamFactory streamFactory, ArticleXmlReader articleXmlReader,
                                            FolioXmlReader folioXmlReader, ArticleViewUtils articleViewUtils) throws IOException {
        super(article, progressListener, downloadManager, threadUtils, null, settingsService);
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _articleXmlReader = articleXmlReader;
        _folioXmlReader = folioXmlReader;
        _articleViewUtils = articleViewUtils;
    }

    @Override
    public void doWork() throws Throwable {
        checkForInterruption();
        // Skipped when the article is already parsed, so a rerun after a failed download reuses
        // the stored tiles.
        if (!_article.isParsed()) {
            parse();
        }

        checkForInterruption();
        ArticleManifestDescriptor manifest = _article.getManifest();
        // With a manifest, its resource keys are the whole list and tile assets are not looked at.
        if (manifest != null) {
            _sources.addAll(manifest.resources.keySet());
        } else {
            for (Tile tile : _article.getTiles()) {
                for (Asset asset : tile.getTileData().assets) {
                    _sources.add(asset.source);
                }
            }
        }
        // Iterates over a copy because the set changes inside the loop; removing from _sources
        // while iterating it directly would throw ConcurrentModificationException. For example, 5
        // sources with 3 already on disk leave 2 to download.
        for (String source : new ArrayList<>(_sources)) {
            if (new File(_article.getRoot(), source).exists()) {
                _sources.remove(source);
            }
        }

        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Downloading %d files of article:%s", _sources.size(), _article.getId());
        // With nothing left to fetch, the base download step is skipped, and the tiles and article
        // are still marked below.
        if (!_sources.isEmpty()) {
            super.doWork();
        }

        // Tiles are handled one after another, each waited for on this thread. The first failure
        // is thrown, leaving later tiles and the article's ALL_ASSETS state unset.
        for (Tile tile : _article.getTiles()) {
            Operation<?> op = _operationFactory.createTileSetDownloadedOperation(_article, tile);
            op.start();
            op.waitForCompletion();
            if (op.getThrowable() != null) {
                throw op.getThrowable();
            }
        }
        // Reached only when the downloads and every tile operation finished without a throwable,
        // so ALL_ASSETS is never set on a partial article.
        _article.setDownloaded(_key, this, Article.DownloadPart.ALL_ASSETS);
        _article.persist();
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Article %s is installed", _article.getId());
    }

    private void parse() throws Exception {
        if (!_articleViewUtils.isJupiterHtmlArticle(_article)) {
            // basePath ends with a separator so file names can be appended directly.
            String basePath = _article.getRoot().getAbsolutePath() + File.separatorChar;
            ArticleXmlReader.ArticleData data;
            // A legacy folio is always read from Folio.xml. Other articles use getIndexSource: the
            // manifest's indexHRef if present, else Article.xml.
            if (_article.isLegacyFolioFormat()) {
                data = _folioXmlReader.readFolioXml(_streamFactory.createFileInputStream(_fileUtils.createFile(basePath + "Folio.xml")), _article.getRoot());
            } else {
                File file = _fileUtils.createFile(basePath + ArticlePreDownloadOperation.getIndexSource(_article));
                data = _articleXmlReader.readArticleXml(_streamFactory.createFileInputStream(file), _article.getRoot());
            }
            List<Tile> tiles = new ArrayList<>();
            for (TileData tileData : data.tiles) {
                // Each tile is persisted before the article's tile list is set, so the article is
                // not given a tile that has not been persisted.
                Tile tile = _entityFactory.getOrCreateTile(tileData, _article);
                tile.persist();
                tiles.add(tile);
            }
            _article.setLayout(_key, this, data.layout, data.smoothScrolling);
            _article.setTiles(_key, this, tiles);
            DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Parsed %d tiles of article:%s", tiles.size(), _article.getId());
        }
        // An HTML article skips the XML read but is still marked parsed, so the parse is not tried
        // again.
        _article.setParsed(_key, this, true);
        _article.persist();
    }

    @Override
    protected void startDownloads() throws Exception {
        for (String source : _sources) {
            // Starts one download per remaining source, with the checksum getMD5 gives for that
            // source.
            prepareAndStartDownload(source, getMD5(source), true);
        }
    }

    @Override
    protected void onOperationFailure() {
        // The failure is logged locally and also sent as an ArticleDownloadError client event
        // keyed by the article id.
        String errorMessage = "Failed article download for article: " + _article.getId();
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder()
                .setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage)
                .send();
    }
}
