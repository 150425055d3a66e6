/*
 * Holds a fixed maximum and a current progress value and reports their ratio.
 */
package pl.evdedex.metro.operation.pinning;

import pl.evdedex.metro.operation.OperationProgress;

public class PinOperationProgress implements OperationProgress {
	private final long _maxProgress;
	/**
	 * Volatile so that a read from another thread sees the latest value passed to
	 * setCurrentProgress.
	 */
	private volatile long _currentProgress;

	@Override
	public long getMaxProgress() {
		return _maxProgress;
	}

	@Override
	public long getCurrentProgress() {
		return _currentProgress;
	}

	@Override
	public double getProgressPercent() {
		// Gives a fraction, not a value out of 100: 25 of 100 yields 0.25. With a maximum of zero,
		// the result is NaN for a current value of 0 and Infinity otherwise.
		return (double)_currentProgress / _maxProgress;
	}

	public PinOperationProgress(long maxProgress) {
		_maxProgress = maxProgress;
	}

	public void setCurrentProgress(long currentProgress) {
		_currentProgress = currentProgress;
	}
}
