package pl.evdedex.metro.content;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.content.delegates.IContentLifecycle;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.image.BitmapPool;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Shares the memory budget for article content among the lifecycle windows. A memory pass starts
 * with nothing reserved; each window location reserves its content's estimate in priority order
 * until the budget is spent. Invalidations, from any thread, are gathered into one dispatch of the
 * invalidate-reserved signal on the UI thread. Running out of memory shrinks the budget.
 */
@Singleton
public class MemoryManager {
    private final ThreadUtils _threadUtils;
    private final BitmapPool _bitmapPool;
    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
    private final SignalFactory.SignalImpl<Void> _outOfMemorySignal;

    private final long _minBudget = Runtime.getRuntime().maxMemory() / 8;
    private long _budget = Runtime.getRuntime().maxMemory() / 2;
    private long _reserved = 0;
    private boolean _isMemoryPassActive = false;

    private final Runnable _dispatchInvalidate = new Runnable() {
        @Override
        public void run() {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    private final Runnable _dispatchOutOfMemory = new Runnable() {
        @Override
        public void run() {
            _outOfMemorySignal.dispatch(null);
        }
    };

    @Inject
    public MemoryManager(ThreadUtils threadUtils, BitmapPool bitmapPool, SignalFactory signalFactory) {
        _threadUtils = threadUtils;
        _bitmapPool = bitmapPool;
        _invalidateReservedMemorySignal = signalFactory.createSignal();
        _outOfMemorySignal = signalFactory.createSignal();
    }

    public Signal<Void> getInvalidateReservedMemorySignal() {
        return _invalidateReservedMemorySignal;
    }

    public Signal<Void> getOutOfMemorySignal() {
        return _outOfMemorySignal;
    }

    /** The lifecycle windows must be worked out again; callers on any thread. */
    public void onLifecycleWindowsInvalidated() {
        _threadUtils.postOnUiThread(_dispatchInvalidate, 0, true);
    }

    public synchronized boolean isMemoryPassActive() {
        return _isMemoryPassActive;
    }

    public synchronized void startMemoryPass() {
        _isMemoryPassActive = true;
        _reserved = 0;
    }

    public synchronized void endMemoryPass() {
        _isMemoryPassActive = false;
    }

    /** @return whether the bytes fit in what is left of the budget in this pass; they are kept if so */
    public synchronized boolean reserveMemory(long bytes) {
        if (_reserved + bytes > _budget) {
            return false;
        }
        _reserved += bytes;
        return true;
    }

    public void onOutOfMemory(Overlay overlay, IContentLifecycle.LifecycleState lifecycleState) {
        synchronized (this) {
            _budget = Math.max(_minBudget, _budget * 3 / 4);
        }
        DpsLog.w(DpsLogCategory.MEMORY, "Out of memory loading overlay %s (%s); budget now %d bytes",
                overlay != null ? overlay.id : null, lifecycleState, _budget);
        _bitmapPool.drain();
        _threadUtils.postOnUiThread(_dispatchOutOfMemory, 0, true);
    }
}
