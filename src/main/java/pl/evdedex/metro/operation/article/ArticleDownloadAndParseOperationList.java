/*
 * Builds the ordered steps for one article's own files: download manifest.xml, parse it,
 * pre-download the index, then parse the article and download the rest. Each step decides from the
 * article's model state and from files on disk whether it is needed. A rerun after a partial run
 * therefore only does what is still missing. A legacy folio never needs a manifest.
 */
package pl.evdedex.metro.operation.article;

import java.io.File;

import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.FileListDownloadOperation;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationList;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.utils.PreferencesService;

/**
 * Gets an article's own files in order: its manifest.xml (not for legacy folios), what it needs
 * before it can be parsed, then the parse and the rest of its files. With the tile download UI a
 * parsed article needs nothing more here: it is shown and its tiles download on demand.
 */
public class ArticleDownloadAndParseOperationList extends OperationList {
    private final Article _article;
    private final CollectionElement _collectionElement;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final PreferencesService _preferencesService;
    private final OperationFactory _operationFactory;

    public ArticleDownloadAndParseOperationList(Article article, CollectionElement collectionElement,
                                                FileListDownloadOperation.DownloadTaskProgressListener progressListener,
                                                PreferencesService preferencesService, OperationFactory operationFactory) {
        _article = article;
        _collectionElement = collectionElement;
        _progressListener = progressListener;
        _preferencesService = preferencesService;
        _operationFactory = operationFactory;
    }

    /**
     * True only for a non-legacy article whose manifest model is still null.
     */
    private boolean needsManifest() {
        return !_article.isLegacyFolioFormat() && _article.getManifest() == null;
    }

    /**
     * Checks the file on disk, not the parsed model, so a manifest that was downloaded but not
     * parsed can be told apart from a missing one.
     */
    private boolean hasManifestFile() {
        return new File(_article.getRoot(), "manifest.xml").exists();
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem manifestDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // A sideloaded article has whatever manifest it has in its folder.
                return needsManifest() && !hasManifestFile() && !_article.isSideloaded();
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = _operationFactory.createManifestXmlDownload(_article, _collectionElement.getCollection());
                op.start();
                return op;
            }
        };

        OperationListItem manifestParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Runs when the manifest file exists but has not been parsed. This covers both a
                // file fetched by the step above and a sideloaded article's own file.
                return needsManifest() && hasManifestFile();
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = _operationFactory.createManifestXmlParse(_article);
                op.start();
                return op;
            }
        };

        OperationListItem preDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Skipped once the article is recorded as having its PRE_DOWNLOADED_ASSETS part.
                return !_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = _operationFactory.createArticlePreDownload(_article, _progressListener);
                op.start();
                return op;
            }
        };

        OperationListItem downloadAndParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // An unparsed article always runs this step. A parsed one runs it only when the
                // EnableTileDownloadUi preference is off (default false) and ALL_ASSETS is not yet
                // downloaded. For example, parsed with the preference on is skipped; parsed with
                // it off and ALL_ASSETS missing runs.
                return !_article.isParsed() || (!_preferencesService.getBoolean("EnableTileDownloadUi", false)
                        && !_article.isDownloaded(Article.DownloadPart.ALL_ASSETS));
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = _operationFactory.createArticleDownloadAndParse(_article, _progressListener);
                op.start();
                return op;
            }
        };

        // The order matters: the parse step reads the file the download step fetched, and the
        // pre-download takes the index name from the parsed manifest.
        return new OperationListItem[]{manifestDownload, manifestParse, preDownload, downloadAndParse};
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
