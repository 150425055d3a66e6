package pl.evdedex.metro.operation.article;

import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.collectionview.pinning.PinManager;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.concurrent.CalledFromWrongThreadException;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Keeps a stack of fragment-level download managers. Each lower manager is blocked by this object.
 * Only the top manager's pending state pauses or resumes pin downloads.
 */
@Singleton
public class ApplicationDownloadManager
{
    //---------------------------------------------------------------------
    // Private Properties
    //---------------------------------------------------------------------
    
    private final ThreadUtils _threadUtils;
    private final PinManager _pinManager;

    /**
     * Used only on the main thread; add and remove throw otherwise.
     */
    private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<AbstractEntityDownloadManager>();
    /**
     * The last state sent to the pin manager. It starts false, so the first true received pauses
     * pin downloads.
     */
    private boolean _cachingWindowHasPendingDownloads = false;
    
    //---------------------------------------------------------------------
    // Life cycle
    //---------------------------------------------------------------------

    @Inject
    public ApplicationDownloadManager(final ThreadUtils threadUtils,
            final PinManager pinManager)
    {
        _threadUtils = threadUtils;
        _pinManager = pinManager;
    }

    //---------------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------------
    
    public void addFragmentDownloadManager(final AbstractEntityDownloadManager mgr)
    {
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");
        }
        
        // pause any current level managers
        if (!_fragmentDownloadManagers.empty())
        {
            final AbstractEntityDownloadManager currTopMgr = _fragmentDownloadManagers.peek();
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s", currTopMgr.getEntity().getId());
            // This object is the blocker key. removeDownloadBlocker(this) in
            // removeFragmentDownloadManager undoes it when this manager is on top again.
            currTopMgr.addDownloadBlocker(this, true);
            
            // unsubscribe to this level so that it no longer affects pin download
            currTopMgr.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
        }
        
        // add and listen to the input manager and pin downloads as a result
        DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s", mgr.getEntity().getId());
        // Subscribe after pushing, so the handler is only ever attached to the top of the stack.
        _fragmentDownloadManagers.push(mgr);
        mgr.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
        
        // dispatch immediately so that the pin downloads take note
        _cachingWindowHasDownloadsHandler.onDispatch(mgr.hasPendingDownloads());
    }
    
    public void removeFragmentDownloadManager(final AbstractEntityDownloadManager mgr)
    {
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");
        }

        if (_fragmentDownloadManagers.empty())
        {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove.");
            return;
        }
       
        // get the first stack entry, and check to see that we removing the top of the stack, if so
        // restart the next level of the stack as they may have been requests that were blocked
        if (_fragmentDownloadManagers.peek() == mgr)
        {
            // remove from stack
            _fragmentDownloadManagers.pop();

            // stop listening to download state of removing download manager and log this
            mgr.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s", mgr.getEntity().getId());

            if (!_fragmentDownloadManagers.empty())
            {
                // grab the new top of stack, and start listening for download state from this manager instead
                final AbstractEntityDownloadManager newTopMgr = _fragmentDownloadManagers.peek();
                // Resubscribe before dispatching, so later changes from the new top keep reaching
                // the pin manager.
                newTopMgr.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
                
                // dispatch now so that the pin downloads take note
                _cachingWindowHasDownloadsHandler.onDispatch(newTopMgr.hasPendingDownloads());

                // restart the new top manager as it may not be paused if it has been blocked
                DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s", newTopMgr.getEntity().getId());
                // Unblocked last, after the pin manager has seen the new top's current state.
                newTopMgr.removeDownloadBlocker(this);
            }
            else
            {
                // no managers left, so let the pin downloads resume
                _cachingWindowHasDownloadsHandler.onDispatch(false);
            }
        }
        // here in case we get into a weird state
        else if(_fragmentDownloadManagers.remove(mgr))
        {
            DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
        }
        else
        {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
        }
    }
    
    //---------------------------------------------------------------------
    // Handlers
    //---------------------------------------------------------------------
    
    private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>() 
    {
        @Override
        public void onDispatch(final Boolean pinLevelManagerHasDownloads) 
        {
            // Locks the handler object, not the outer manager. The comparison, the update and the
            // pin call happen together even when dispatch comes from another thread.
            synchronized (this)
            {
                // The Boolean is unboxed for the comparison, so a null value would throw here.
                if (_cachingWindowHasPendingDownloads != pinLevelManagerHasDownloads)
                {
                    _cachingWindowHasPendingDownloads = pinLevelManagerHasDownloads;
                    // True pauses and false resumes. Only transitions reach the pin manager.
                    if (_cachingWindowHasPendingDownloads)
                    {
                        _pinManager.pauseDownloads();
                    }
                    else
                    {
                        _pinManager.resumeDownloads();
                    }
                }   
            }
        }
    };
}
