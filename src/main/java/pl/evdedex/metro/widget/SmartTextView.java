package pl.evdedex.metro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Autoformatting textView
 * Max height can be set in xml.
 * If text is too long to fit in set height, lines are dropped during measuring.
 * If not even one line fits, textview is hidden.
 */
public class SmartTextView extends TextView {
    public SmartTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int targetHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Line spacing extra is added because the last line carries none; e.g. height 104, extra
        // 4, line height 27 gives 4 lines.
        Float targetLines = (targetHeight + getLineSpacingExtra()) / getLineHeight();

        if (targetLines > 1) {
            setMaxLines(targetLines.intValue());
        } else if (targetLines < 1 && View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            setVisibility(INVISIBLE);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Undoes hiding from an earlier measure; the relayout re-runs the fit.
        setVisibility(VISIBLE);
        requestLayout();
    }
}
