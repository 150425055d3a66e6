/*
 * Keeps a progress ring current by polling: setOperation and onAttachedToWindow cancel any pending
 * poll and run one at once, each poll reposts itself every 200 ms until the operation is done, and
 * detaching cancels it. Each reading goes through setImmediateProgress, which clamps it and asks
 * for a redraw in onDraw.
 */
package pl.evdedex.metro.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;

/**
 * A ring that fills clockwise from the top with an operation's progress. While an operation is
 * set, its progress is read again every 200 ms; without one the ring shows the immediate progress.
 */
public class OperationProgressWheel extends View {

    private final Paint _trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _bounds = new RectF();

    private Operation<?> _operation = null;
    private float _progress = 0.f;

    public OperationProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Three density-independent pixels, so a density of 2 gives a 6 px stroke for both track
        // and arc.
        final float strokeWidth = 3 * getResources().getDisplayMetrics().density;
        _trackPaint.setStyle(Paint.Style.STROKE);
        _trackPaint.setStrokeWidth(strokeWidth);
        _trackPaint.setColor(0x40FFFFFF);
        _progressPaint.setStyle(Paint.Style.STROKE);
        _progressPaint.setStrokeWidth(strokeWidth);
        _progressPaint.setColor(0xFFFFFFFF);
    }

    /**
     * Shows progress (0 to 1) at once.
     */
    public void setImmediateProgress(float progress) {
        // Clamped so the sweep never exceeds a full turn or goes negative: 1.3 becomes 1, -0.2
        // becomes 0.
        _progress = Math.max(0.f, Math.min(1.f, progress));
        invalidate();
    }

    public void setOperation(Operation<?> operation) {
        _operation = operation;
        // Removing the pending poll first keeps a single chain of reposts; otherwise each call
        // would add another.
        removeCallbacks(_updateRunnable);
        _updateRunnable.run();
    }

    private final Runnable _updateRunnable = new Runnable() {
        @Override
        public void run() {
            final Operation<?> operation = _operation;
            if (operation != null) {
                final Object progress = operation.getProgress();
                // Any other progress object leaves the ring at its last value.
                if (progress instanceof OperationProgress) {
                    setImmediateProgress((float) ((OperationProgress) progress).getProgressPercent());
                }
                // A done operation gets this last reading and no further polls.
                if (!operation.isDone()) {
                    postDelayed(this, 200);
                }
            }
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
        // Restarts polling that detaching stopped.
        removeCallbacks(_updateRunnable);
        _updateRunnable.run();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke is inset so the stroke stays inside the padding; a 6 px stroke gives 3
        // px.
        final float inset = _trackPaint.getStrokeWidth() / 2;
        _bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(_bounds, _trackPaint);
        // The arc starts at -90 degrees, the top, and a progress of 0.25 sweeps 90 degrees
        // clockwise.
        canvas.drawArc(_bounds, -90, 360 * _progress, false, _progressPaint);
    }
}
