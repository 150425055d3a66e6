package pl.evdedex.metro.operation;

/**
 * The states an Operation passes through. COMPLETED, FAILED and CANCELLED are final.
 */
public enum OperationState {
    /** Created, not started yet. */
    NOT_STARTED,
    /** Started and waiting for a thread or for its owner. */
    QUEUED,
    ACTIVE,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED;

    public boolean isDone() {
        return this == COMPLETED || this == FAILED || this == CANCELLED;
    }
}
