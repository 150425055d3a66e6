/*
 * Extends DrawerLayout so that a swipe starting anywhere within SWIPE_OPEN_THRESHOLD pixels of the
 * screen's left edge can open the left drawer. It refreshes the drawer's adapter each time the
 * drawer opens. Touches are intercepted from children only while the left drawer is visible;
 * otherwise a gesture reaches this layout's onTouchEvent only when no child handles it. Children
 * are always measured with exact sizes.
 */
package pl.evdedex.metro.collectionview.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.collectionview.drawer.DrawerAdapter;
import pl.evdedex.metro.collectionview.drawer.DrawerView;

public class CollectionDrawerLayout extends DrawerLayout {

    /**
     * Computed once when the class loads, from the base150dp dimension rounded to whole pixels. It
     * therefore needs the application context to be available by then, and it is compared with raw
     * screen X, not view-local X.
     */
    public static final int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.base150dp));

    /**
     * True from a qualifying ACTION_DOWN until the gesture's UP or CANCEL, so the whole stream
     * reaches DrawerLayout even while the drawer is still closed.
     */
    private boolean _forceConsumeGesture = false;

    public CollectionDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void openDrawer(int gravity){
        super.openDrawer(gravity);

        // The drawer view is looked up on every open. A missing drawer view or adapter simply
        // skips the refresh.
        final DrawerView drawerView = (DrawerView) findViewById(R.id.drawer);
        if (drawerView != null) {
            final DrawerAdapter drawerAdapter = drawerView.getDrawerAdapter();
            if (drawerAdapter != null) {
                drawerAdapter.updateIfNeeded();
            }
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Touches that neither start near the left edge nor arrive while the drawer is visible
        // return false and go to other handlers.
        boolean result = false;
        // first check if it is the start of event stream
        if(event.getAction() == MotionEvent.ACTION_DOWN
                //start of swipe-open event, let's override DrawerLayout's default threshold.
                && event.getRawX() < SWIPE_OPEN_THRESHOLD) {

            _forceConsumeGesture = true;
        }

        if(_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)){

            // keep consuming the gesture until it ends with UP or CANCEL
            _forceConsumeGesture = event.getAction() != MotionEvent.ACTION_UP
                    && event.getAction() != MotionEvent.ACTION_CANCEL;

            super.onTouchEvent(event);
            result = true;
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        // While the drawer is closed, nothing is intercepted, so content children get touches
        // first.
        return (!isDrawerVisible(Gravity.LEFT))
                ? false : super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // always measure with exact sizes
        super.onMeasure(MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }
}
