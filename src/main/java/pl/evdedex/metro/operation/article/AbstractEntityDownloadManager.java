/*
 * Base for per-entity download managers that track whether downloads are pending and announce each
 * change through a Boolean signal. Subclasses call setHasPendingDownloads, and the signal fires
 * only when the value actually flips. The setter and the getter both synchronize on the instance,
 * so readers on other threads see the latest value. Subclasses supply blocker handling and the
 * entity they manage.
 */
package pl.evdedex.metro.operation.article;

import pl.evdedex.metro.model.Entity;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;

abstract class AbstractEntityDownloadManager
{
    //---------------------------------------------------------------------
    // Private Properties
    //---------------------------------------------------------------------
    
    private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;
    private boolean _hasPendingDownloads = false;

    //---------------------------------------------------------------------
    // Life cycle
    //---------------------------------------------------------------------

    protected AbstractEntityDownloadManager(final SignalFactory signalFactory)
    {
        _hasDownloadsSignal = signalFactory.createSignal();
    }
    
    //---------------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------------

    abstract void addDownloadBlocker(final Object blocker, final boolean purgeBlockingDownloads);

    abstract void removeDownloadBlocker(final Object blocker);

    abstract Entity getEntity();
    
    public Signal<Boolean> getHasDownloadsSignal()
    {
        return _hasDownloadsSignal;
    }
    
    /**
     * For example, calling true twice dispatches once, and a later false dispatches again. The
     * dispatch runs while this instance is locked, so handlers execute under that lock.
     */
    protected synchronized void setHasPendingDownloads(final boolean hasPendingDownloads)
    {
        if (_hasPendingDownloads != hasPendingDownloads)
        {
            _hasPendingDownloads = hasPendingDownloads;
            _hasDownloadsSignal.dispatch(_hasPendingDownloads);
        }
    }
    
    synchronized boolean hasPendingDownloads()
    {
        return _hasPendingDownloads;
    }
}
