package pl.evdedex.metro.utils;

import android.view.View;
import android.view.ViewGroup;

public class UiUtils {

    /**
     * True when a visible, clickable descendant of the view lies under the screen point (raw
     * coordinates), so that child rather than the view should get the touch.
     */
    public static boolean childViewHitTest(View view, float rawX, float rawY) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) view;
        int[] location = new int[2];
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                if (isOnScreenAt(child, location, rawX, rawY)
                        && (child.isClickable() || childViewHitTest(child, rawX, rawY))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the screen point lies in the view as shown: its scale and its parents' shrink or grow it. */
    public static boolean isOnScreenAt(View view, int[] location, float rawX, float rawY) {
        view.getLocationOnScreen(location);
        float scaleX = 1, scaleY = 1;
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            scaleX *= ((View) v).getScaleX();
            scaleY *= ((View) v).getScaleY();
        }
        return rawX >= location[0] && rawX < location[0] + view.getWidth() * scaleX
                && rawY >= location[1] && rawY < location[1] + view.getHeight() * scaleY;
    }
}
