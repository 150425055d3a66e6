package pl.evdedex.metro.operation;

import java.util.concurrent.CancellationException;

/**
 * Runs its items one after another. An item whose needsToPerformOperation() is false is skipped;
 * otherwise its submitted operation is waited for. A failed or cancelled item fails the list with
 * the item's throwable, unless the item's failure is not terminal. Pause, resume and cancel are
 * passed on to the running item, and the list's progress is that item's progress.
 */
public abstract class OperationList extends Operation<OperationProgress> {

    /** One step of the list. */
    public static abstract class OperationListItem {
        /** Whether this step has to run at all. */
        public abstract boolean needsToPerformOperation();

        /** Returns the step's operation, already started. */
        public abstract Operation<OperationProgress> submitOperation() throws Exception;

        /** Whether a failure of this step fails the list. */
        public boolean isFailureTerminal() {
            return true;
        }
    }

    private volatile Operation<OperationProgress> _currentOperation = null;

    protected OperationList() {
        super(false);
        _isCancelable = true;
        _isPausable = true;
    }

    protected abstract OperationListItem[] getItems();

    @Override
    protected void doWork() throws Throwable {
        for (OperationListItem item : getItems()) {
            checkForInterruption();
            if (!item.needsToPerformOperation()) {
                continue;
            }
            Operation<OperationProgress> operation = item.submitOperation();
            _currentOperation = operation;
            // A pause or cancel that came before the item was known is passed on now.
            if (getState() == OperationState.PAUSED) {
                operation.pause();
            }
            try {
                checkForInterruption();
            } catch (Throwable t) {
                operation.cancel();
                throw t;
            }
            operation.waitForCompletion();
            _currentOperation = null;

            OperationState state = operation.getState();
            if (state != OperationState.COMPLETED && item.isFailureTerminal()) {
                Throwable throwable = operation.getThrowable();
                if (throwable == null) {
                    throwable = state == OperationState.CANCELLED
                            ? new CancellationException(operation.getClass().getSimpleName() + " was cancelled")
                            : new Exception(operation.getClass().getSimpleName() + " failed");
                }
                throw throwable;
            }
        }
    }

    @Override
    public OperationProgress getProgress() {
        Operation<OperationProgress> operation = _currentOperation;
        Object progress = operation != null ? operation.getProgress() : null;
        return progress instanceof OperationProgress ? (OperationProgress) progress : super.getProgress();
    }

    @Override
    public boolean cancel() {
        if (!super.cancel()) {
            return false;
        }
        Operation<OperationProgress> operation = _currentOperation;
        if (operation != null) {
            operation.cancel();
        }
        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) {
            return false;
        }
        Operation<OperationProgress> operation = _currentOperation;
        if (operation != null) {
            operation.pause();
        }
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) {
            return false;
        }
        Operation<OperationProgress> operation = _currentOperation;
        if (operation != null && operation.getState() == OperationState.PAUSED) {
            operation.resume();
        }
        return true;
    }
}
