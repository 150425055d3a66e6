/*
 * A LinearLayout row that buys one offer for a content element when clicked. init supplies the
 * element, the offer, the executor and the gesture mode. A click can come from normal touch
 * handling or from the custom gesture listener, whose single tap calls performClick. Either way,
 * the purchase runs on the background executor against the activity that is current at click time.
 * When custom gestures are enabled, onTouchEvent declines touches, so the gesture listener becomes
 * the only way to click.
 */
package pl.evdedex.metro.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.collectionview.gesture.HasOnGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.Offer;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.utils.DpsActivity;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

public class OfferItemView extends LinearLayout implements HasOnGestureListener {

    private Offer _offer = null;
    private ContentElement<?> _element = null;
    private boolean _customGesturesEnabled = true;
    private BackgroundExecutor _executor = null;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        public boolean onDown(MotionEvent e) {
            return true;
        }

        public boolean onSingleTapUp(MotionEvent e) {
            // The constructor always installs a click listener, so performClick runs it and
            // reports the tap as handled.
            return performClick();
        }
    };

	public OfferItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Activity activity = MainApplication.getCurrentActivity();

                // The activity is looked up when the click happens and must be a DpsActivity,
                // because purchase takes one. If the element, offer or activity is missing, the
                // click only logs an error and nothing is bought.
                if (_offer != null && _element != null && activity instanceof DpsActivity) {
                    // This moves the purchase call off the UI thread onto the executor given to
                    // init.
                    _executor.execute(new Runnable() {
                        public void run() {
                            _element.purchase(_offer.id, (DpsActivity)activity);
                        }
                    });
                } else {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
                }
            }
        });
	}

    /**
     * Call this before the first click, because until then _offer and _element are null and a
     * click only logs an error.
     */
    public void init(ContentElement<?> element, Offer offer, boolean customGesturesEnabled, BackgroundExecutor executor) {
        _element = element;
        _offer = offer;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
    }

    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // If we have explicitly instructed this view to use custom gestures
        // and not the touch handlers, then we should return false
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }

}
