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
                child.getLocationOnScreen(location);
                if (rawX >= location[0] && rawX < location[0] + child.getWidth()
                        && rawY >= location[1] && rawY < location[1] + child.getHeight()
                        && (child.isClickable() || childViewHitTest(child, rawX, rawY))) {
                    return true;
                }
            }
        }
        return false;
    }
}
