/*
 * Draws one anti-aliased circle centred in the view, in the pressed colour while pressed.
 */
package pl.evdedex.metro.collectionview.pinning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import pl.evdedex.metro.R;

/**
 * A round button: a filled circle that changes colour while pressed.
 */
public class CircleButton extends View {

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int _color;
    private final int _pressedColor;

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A view that is not clickable never becomes pressed, so the pressed colour would never
        // show.
        setClickable(true);
        _color = getResources().getColor(R.color.button_normal);
        _pressedColor = getResources().getColor(R.color.button_pressed);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Forces a redraw so the colour follows the pressed state.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        _paint.setColor(isPressed() ? _pressedColor : _color);
        // An 80x60 view gets radius 30, centred at (40, 30).
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, _paint);
    }
}
