package pl.evdedex.metro.operation;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.operation.exceptions.OperationException;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.ModificationKey;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * A unit of background work with a state (see OperationState), optional progress and an owner.
 * <p/>
 * Create it through OperationFactory (construct, inject, postConstruct, setOwner), then start it
 * once on an executor. Starting registers it with its owner. A state-changing operation then
 * waits until it is its owner's current state-changing operation; only then is its _key valid on
 * the owner. doWork() runs on the executor's thread; returning ends the operation COMPLETED, a
 * throw ends it FAILED with that throwable, and a cancel ends it CANCELLED. When it ends, the
 * owner is told, the state change signal and then the removed signal are dispatched, and
 * waitForCompletion() returns.
 * <p/>
 * Cancel and pause take effect when doWork() calls checkForInterruption(); cancel also interrupts
 * the working thread, so blocking waits end.
 */
public abstract class Operation<P> implements Runnable {

    /** Thrown when an operation is started a second time. */
    public static class DoubleStartException extends Exception {
        private static final long serialVersionUID = 1L;

        public DoubleStartException(String message) {
            super(message);
        }
    }

    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _defaultExecutor;

    /** Proves the right to modify the owner while this is its current state-changing operation. */
    protected final ModificationKey _key = new ModificationKey();
    protected boolean _isCancelable = false;
    protected boolean _isPausable = false;

    private final boolean _isStateChanging;
    private final CountDownLatch _doneLatch = new CountDownLatch(1);
    private SignalFactory.SignalImpl<Operation<P>> _stateChangeSignal;
    private SignalFactory.SignalImpl<Operation<P>> _removedSignal;
    private OperationOwner _owner;
    private boolean _waitForOwner;
    private volatile OperationState _state = OperationState.NOT_STARTED;
    private volatile Throwable _throwable;
    private volatile P _progress;
    private volatile boolean _cancelRequested = false;
    private Thread _workThread;
    private boolean _finished = false;

    protected Operation(boolean isStateChanging) {
        _isStateChanging = isStateChanging;
    }

    /** Called by OperationFactory after injection. */
    public void postConstruct() {
        _stateChangeSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
    }

    public void setOwner(OperationOwner owner) {
        setOwner(owner, false);
    }

    /**
     * @param waitForOwner If true, a state-changing operation whose owner is busy with another
     *                     state-changing operation waits for its turn; if false, it fails.
     */
    public void setOwner(OperationOwner owner, boolean waitForOwner) {
        _owner = owner;
        _waitForOwner = waitForOwner;
    }

    //---------------------------------------------------------------------
    // Work
    //---------------------------------------------------------------------

    protected abstract void doWork() throws Throwable;

    /** Names the work in logs. */
    public String getThreadDescription() {
        return getClass().getSimpleName();
    }

    /** Starts on the background executor. */
    public void start() throws DoubleStartException {
        start(_defaultExecutor);
    }

    public void start(Executor executor) throws DoubleStartException {
        synchronized (this) {
            if (_state != OperationState.NOT_STARTED) {
                throw new DoubleStartException(getClass().getSimpleName() + " was already started: " + _state);
            }
            _state = OperationState.QUEUED;
        }
        dispatchStateChange();
        if (_owner != null) {
            _owner.registerOperation(this);
        }
        executor.execute(this);
    }

    @Override
    public final void run() {
        synchronized (this) {
            if (_finished) {
                return;
            }
            _workThread = Thread.currentThread();
        }
        DpsLog.v(DpsLogCategory.OPERATIONS, "Operation %s started: %s", getClass().getSimpleName(), getThreadDescription());
        OperationState endState;
        Throwable throwable = null;
        try {
            waitForOwner();
            synchronized (this) {
                waitWhilePaused();
                _state = OperationState.ACTIVE;
            }
            dispatchStateChange();
            doWork();
            endState = _state == OperationState.FAILED ? OperationState.FAILED : OperationState.COMPLETED;
            throwable = _throwable;
        } catch (Throwable t) {
            endState = _cancelRequested ? OperationState.CANCELLED : OperationState.FAILED;
            throwable = _cancelRequested ? null : t;
        }
        if (endState == OperationState.FAILED) {
            DpsLog.w(DpsLogCategory.OPERATIONS, throwable, "Operation %s failed: %s", getClass().getSimpleName(), getThreadDescription());
        }
        finish(endState, throwable);
    }

    /**
     * Blocks while the operation is paused; throws once it is cancelled.
     */
    protected void checkForInterruption() throws InterruptedException {
        synchronized (this) {
            waitWhilePaused();
        }
    }

    private void waitWhilePaused() throws InterruptedException {
        while (_state == OperationState.PAUSED && !_cancelRequested) {
            wait();
        }
        if (_cancelRequested) {
            throw new CancellationException(getClass().getSimpleName() + " was cancelled");
        }
    }

    private void waitForOwner() throws InterruptedException, OperationException {
        if (!_isStateChanging || _owner == null) {
            return;
        }
        synchronized (this) {
            while (_owner.getCurrentStateChangingOperation() != this) {
                if (!_waitForOwner) {
                    throw new OperationException(ViewerExceptionCode.UNKNOWN_ERROR, "The owner is busy with another operation");
                }
                if (_cancelRequested) {
                    throw new CancellationException(getClass().getSimpleName() + " was cancelled");
                }
                wait();
            }
        }
    }

    /** Called by the owner's delegate when this became its current state-changing operation. */
    synchronized void onOwnerAvailable() {
        notifyAll();
    }

    private void finish(OperationState state, Throwable throwable) {
        synchronized (this) {
            if (_finished) {
                return;
            }
            _finished = true;
            _throwable = throwable;
            _state = state;
            if (_workThread == Thread.currentThread()) {
                // A cancel may have interrupted this thread; the executor's next task must not see it.
                Thread.interrupted();
            }
            _workThread = null;
        }
        if (_owner != null) {
            _owner.operationComplete(this);
        }
        try {
            dispatchStateChange();
            if (_removedSignal != null) {
                _removedSignal.dispatch(this);
            }
        } finally {
            _doneLatch.countDown();
        }
    }

    //---------------------------------------------------------------------
    // Control
    //---------------------------------------------------------------------

    /**
     * Cancels a cancelable operation that is not done. One that has not run yet ends at once.
     * @return true if the cancel was accepted
     */
    public boolean cancel() {
        boolean notRunYet;
        synchronized (this) {
            if (!_isCancelable || _state.isDone() || _cancelRequested) {
                return false;
            }
            _cancelRequested = true;
            notRunYet = _workThread == null;
            if (!notRunYet) {
                _workThread.interrupt();
            }
            notifyAll();
        }
        if (notRunYet) {
            finish(OperationState.CANCELLED, null);
        }
        return true;
    }

    /**
     * Pauses a pausable operation that is queued or active.
     * @return true if it was paused
     */
    public boolean pause() {
        synchronized (this) {
            if (!_isPausable || (_state != OperationState.ACTIVE && _state != OperationState.QUEUED)) {
                return false;
            }
            _state = OperationState.PAUSED;
        }
        dispatchStateChange();
        return true;
    }

    /**
     * Resumes a paused operation, or starts one that was not started yet.
     * @return true if it was resumed or started
     */
    public boolean resume() {
        boolean notStarted;
        synchronized (this) {
            notStarted = _state == OperationState.NOT_STARTED;
            if (_state == OperationState.PAUSED) {
                _state = _workThread != null ? OperationState.ACTIVE : OperationState.QUEUED;
                notifyAll();
            } else if (!notStarted) {
                return false;
            }
        }
        if (!notStarted) {
            dispatchStateChange();
            return true;
        }
        try {
            start();
            return true;
        } catch (DoubleStartException e) {
            return false;
        }
    }

    /**
     * Blocks until the operation is done.
     * @throws OperationException if it was never started
     */
    public void waitForCompletion() throws InterruptedException, OperationException {
        if (_state == OperationState.NOT_STARTED) {
            throw new OperationException(ViewerExceptionCode.UNKNOWN_ERROR, getClass().getSimpleName() + " was not started");
        }
        _doneLatch.await();
    }

    //---------------------------------------------------------------------
    // State
    //---------------------------------------------------------------------

    public OperationState getState() {
        return _state;
    }

    /**
     * Sets the state while the work runs, e.g. FAILED with the reason; the operation then ends in
     * that state when doWork() returns.
     */
    protected void setState(OperationState state, Throwable throwable) {
        synchronized (this) {
            if (_finished) {
                return;
            }
            _state = state;
            _throwable = throwable;
        }
        dispatchStateChange();
    }

    /** True once the operation completed, failed or was cancelled. */
    public boolean isDone() {
        return _state.isDone();
    }

    /** What the operation failed with, if it failed. */
    public Throwable getThrowable() {
        return _throwable;
    }

    public P getProgress() {
        return _progress;
    }

    protected void updateProgress(P progress) {
        _progress = progress;
    }

    /** True once a cancel was accepted, also while the work is still winding down. */
    protected boolean isCancelRequested() {
        return _cancelRequested;
    }

    boolean isStateChanging() {
        return _isStateChanging;
    }

    /** Dispatched on every state change, from the thread that made it. */
    public Signal<Operation<P>> getStateChangeSignal() {
        return _stateChangeSignal;
    }

    /** Dispatched once when the operation is done and no longer registered with its owner. */
    public Signal<Operation<P>> getRemovedSignal() {
        return _removedSignal;
    }

    private void dispatchStateChange() {
        if (_stateChangeSignal != null) {
            _stateChangeSignal.dispatch(this);
        }
    }
}
