package pl.evdedex.metro.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;

/**
 * A progress bar that follows one operation: shown while it runs, gone once it is done or when
 * there is none. Operations run in the background, so their progress is read again every 200 ms.
 */
public class OperationProgressBar extends ProgressBar {

    private volatile Operation<?> _operation = null;

    public OperationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** May be called from any thread (the download manager tells its focus operation from the background). */
    public void setOperation(Operation<?> operation) {
        _operation = operation;
        removeCallbacks(_updateRunnable);
        post(_updateRunnable);
    }

    private final Runnable _updateRunnable = new Runnable() {
        @Override
        public void run() {
            final Operation<?> operation = _operation;
            if (operation == null || operation.isDone()) {
                setVisibility(GONE);
                return;
            }
            setVisibility(VISIBLE);
            final Object progress = operation.getProgress();
            if (progress instanceof OperationProgress) {
                setIndeterminate(false);
                setProgress((int) (((OperationProgress) progress).getProgressPercent() * getMax()));
            } else {
                setIndeterminate(true);
            }
            postDelayed(this, 200);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(_updateRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(_updateRunnable);
        _updateRunnable.run();
    }
}
