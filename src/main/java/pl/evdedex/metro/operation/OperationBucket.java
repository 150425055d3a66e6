/*
 * Collects the already-started operations that submitOperations() returns and waits for each of
 * them in turn on the bucket's own work thread. The _operations list is what cancel, pause, resume
 * and getProgress read, through copies taken under its lock. A pause holds the bucket between
 * waits and is also passed on to each operation. The bucket does not count as state-changing, so
 * it never waits for its owner's turn.
 */
package pl.evdedex.metro.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Runs a set of operations at the same time and waits for all of them. If any fails, the bucket
 * fails with the first failure's throwable once all are done. Its progress joins the progress of
 * the operations; pause, resume and cancel are passed on to them.
 */
public abstract class OperationBucket extends Operation<OperationProgress> {

    /**
     * Filled once in doWork(), under its own lock, because the control methods read it from other
     * threads.
     */
    private final List<Operation<?>> _operations = new ArrayList<Operation<?>>();

    protected OperationBucket() {
        super(false);
        _isCancelable = true;
        _isPausable = true;
    }

    /** Submits the bucket's operations and returns them, already started. */
    protected abstract Collection<? extends Operation<?>> submitOperations() throws Exception;

    @Override
    protected void doWork() throws Throwable {
        // This lets a cancel or pause that came before submission take effect before any operation
        // is created.
        checkForInterruption();
        Collection<? extends Operation<?>> operations = submitOperations();
        synchronized (_operations) {
            _operations.addAll(operations);
        }
        // A cancel that arrives while submitOperations() runs finds the list still empty and
        // reaches no operation, so the operations are cancelled here before the cancellation is
        // rethrown.
        try {
            checkForInterruption();
        } catch (Throwable t) {
            for (Operation<?> operation : operations) {
                operation.cancel();
            }
            throw t;
        }
        // This passes on a pause that arrived after the check above.
        if (getState() == OperationState.PAUSED) {
            for (Operation<?> operation : operations) {
                operation.pause();
            }
        }
        Throwable failure = null;
        // These waits run in submission order. A cancel interrupts this thread, so the wait ends
        // with an exception and the bucket ends CANCELLED.
        for (Operation<?> operation : operations) {
            checkForInterruption();
            operation.waitForCompletion();
            // Only the first operation that did not complete is kept. One without a throwable gets
            // an exception that names its end state.
            if (failure == null && operation.getState() != OperationState.COMPLETED) {
                failure = operation.getThrowable() != null ? operation.getThrowable()
                        : new Exception(operation.getClass().getSimpleName() + " ended " + operation.getState());
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private List<Operation<?>> getOperations() {
        synchronized (_operations) {
            return new ArrayList<Operation<?>>(_operations);
        }
    }

    /** The sum of the operations' progress; operations without progress are left out. */
    @Override
    public OperationProgress getProgress() {
        // Two operations at 40 of 100 and 50 of 50 give 90 of 150, a fraction of 0.6.
        long max = 0;
        long current = 0;
        boolean any = false;
        for (Operation<?> operation : getOperations()) {
            Object progress = operation.getProgress();
            if (progress instanceof OperationProgress) {
                any = true;
                max += ((OperationProgress) progress).getMaxProgress();
                current += ((OperationProgress) progress).getCurrentProgress();
            }
        }
        if (!any) {
            // When no operation reports progress, the bucket's own progress is used, which may be
            // null.
            return super.getProgress();
        }
        final long maxProgress = max;
        final long currentProgress = current;
        return new OperationProgress() {
            @Override
            public long getMaxProgress() {
                return maxProgress;
            }

            @Override
            public long getCurrentProgress() {
                return currentProgress;
            }

            @Override
            public double getProgressPercent() {
                return maxProgress > 0 ? (double) currentProgress / maxProgress : 0;
            }
        };
    }

    @Override
    public boolean cancel() {
        // The cancel is passed on only if the bucket accepted it; each operation still decides for
        // itself.
        if (!super.cancel()) {
            return false;
        }
        for (Operation<?> operation : getOperations()) {
            operation.cancel();
        }
        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) {
            return false;
        }
        for (Operation<?> operation : getOperations()) {
            operation.pause();
        }
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) {
            return false;
        }
        for (Operation<?> operation : getOperations()) {
            // Only paused operations are resumed, because resume() would start any that had not
            // yet started.
            if (operation.getState() == OperationState.PAUSED) {
                operation.resume();
            }
        }
        return true;
    }
}
