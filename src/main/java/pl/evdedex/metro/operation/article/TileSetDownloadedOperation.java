/*
 * Marks one tile as installed and persists that flag without checking or downloading any file; the
 * article only supplies the id for logging and for the thread description.
 */
package pl.evdedex.metro.operation.article;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Tile;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;

/**
 * Marks a tile whose files are all there as installed.
 */
public class TileSetDownloadedOperation extends Operation<OperationProgress> {
    private final Article _article;
    private final Tile _tile;

    public TileSetDownloadedOperation(Article article, Tile tile) {
        super(true);
        _article = article;
        _tile = tile;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Tile %d of article %s is downloaded", _tile.getTileData().index, _article.getId());
        // The flag is set before persist so the stored row carries it.
        _tile.setInstalled(true);
        _tile.persist();
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
