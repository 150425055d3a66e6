package pl.evdedex.metro.operation;

/**
 * Progress of an operation as a current value against a maximum.
 */
public interface OperationProgress {
    long getMaxProgress();

    long getCurrentProgress();

    /** From 0 to 1. */
    double getProgressPercent();
}
