/*
 * Tracks one fixed-layout tile's installation state (NONE, REQUESTED, INSTALLED) and drives its
 * download through CollectionDownloadManager. A handler on the download operation's state-change
 * signal marks the tile INSTALLED on completion, detaches itself and tells MemoryManager that
 * lifecycle windows are invalidated. Installation state and the current download are guarded by
 * _installationStateLock, while the load state is a plain field that callers set and read.
 */
package pl.evdedex.metro.collectionview.controller;

import java.io.IOException;

import pl.evdedex.metro.content.MemoryManager;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Tile;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.OperationState;
import pl.evdedex.metro.operation.article.CollectionDownloadManager;
import pl.evdedex.metro.signal.Signal;

public class FixedLayoutTileHelper {

    private final Article _article;
    public final Tile tile;
    private final CollectionElement _collectionElement;
    private final CollectionDownloadManager _downloadManager;

    /**
     * Non-null only while a requested download is tracked; cleared on cancel or on completion.
     */
    private Operation<OperationProgress> _tileDownload;
    private TileLoadState _loadState;
    private TileInstallationState _installationState;
    /**
     * Guards _installationState and _tileDownload; setInstallationState re-enters it from callers
     * that already hold it, which Java monitors allow.
     */
    private final Object _installationStateLock = new Object();

    private final MemoryManager _memoryManager;
    
    public enum TileLoadState {
        NONE,
        TILE_ASSETS_ONLY,
        TILE_ASSETS_AND_OVERLAYS
    }

    public enum TileInstallationState {
        NONE,
        REQUESTED,
        INSTALLED
    }

    public FixedLayoutTileHelper(final CollectionElement collectionElement,
            final Article article, final Tile tile,
            final CollectionDownloadManager downloadManager,
            final MemoryManager memoryManager)
    {
        _loadState = TileLoadState.NONE;
        _installationState = TileInstallationState.NONE;
        _tileDownload = null;

        _collectionElement = collectionElement;

        _article = article;
        this.tile = tile;

        // Overrides the NONE assigned above, so a tile already on disk starts as INSTALLED.
        _installationState = tile.isInstalled() ? TileInstallationState.INSTALLED : TileInstallationState.NONE;
        _downloadManager = downloadManager;
        _memoryManager = memoryManager;
    }

    public TileLoadState getLoadState() {
        return _loadState;
    }

    /**
     * Unsynchronized, unlike the installation state; callers alone decide how much of the tile is
     * loaded.
     */
    public void setLoadState(final TileLoadState loadState) {
        _loadState = loadState;
    }

    public TileInstallationState getInstallationState() {
        synchronized(_installationStateLock) {
            return _installationState;
        }
    }

    private void setInstallationState(final TileInstallationState installationState) {
        synchronized(_installationStateLock) {
            if(_installationState != installationState) {
                _installationState = installationState;
            }
        }
    }

    /**
     * Marks the tile REQUESTED before asking for the download and reverts to NONE if the request
     * throws IOException, in which case no handler is attached. After subscribing it dispatches
     * once by hand, so an operation that completed before the handler was added still marks the
     * tile INSTALLED.
     */
    public void requestTileDownload() {
        synchronized(_installationStateLock) {
            setInstallationState(FixedLayoutTileHelper.TileInstallationState.REQUESTED);
            try {
                _tileDownload = _downloadManager.requestTileDownload(_collectionElement, _article, tile);
            } catch(final IOException e) {
                setInstallationState(FixedLayoutTileHelper.TileInstallationState.NONE);
                return;
            }
            _tileDownload.getStateChangeSignal().add(_tileDownloadStateChangeHandler);
            _tileDownloadStateChangeHandler.onDispatch(_tileDownload);
        }
    }

    /**
     * Does nothing when no download is tracked. The handler is detached before the request is
     * cancelled, so no completion is handled afterwards; only REQUESTED drops back to NONE, while
     * an INSTALLED tile stays installed.
     */
    public void cancelTileDownload() {
        synchronized(_installationStateLock) {
        if(_tileDownload != null) {
            _tileDownload.getStateChangeSignal().remove(_tileDownloadStateChangeHandler);
            _downloadManager.cancelDownloadRequest(tile);
            _tileDownload = null;
            synchronized(_installationStateLock) {
                if(_installationState == FixedLayoutTileHelper.TileInstallationState.REQUESTED) {
                    setInstallationState(FixedLayoutTileHelper.TileInstallationState.NONE);
                }
            }
        }
        }
    }

    /**
     * Acts only on COMPLETED and ignores every other state. The INSTALLED check makes a repeated
     * dispatch, such as the manual one plus the signal, change state and notify MemoryManager only
     * once.
     */
    private final Signal.Handler<Operation<OperationProgress>> _tileDownloadStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            final OperationState state = operation.getState();
            switch(state) {
                case COMPLETED:
                    synchronized(_installationStateLock) {
                        if(_installationState != TileInstallationState.INSTALLED) {
                            setInstallationState(TileInstallationState.INSTALLED);
                            if(_tileDownload != null) {
                                _tileDownload.getStateChangeSignal().remove(_tileDownloadStateChangeHandler);
                                _tileDownload = null;
                            }
                            _memoryManager.onLifecycleWindowsInvalidated();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
