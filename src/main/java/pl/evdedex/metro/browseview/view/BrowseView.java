package pl.evdedex.metro.browseview.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.concurrent.CountDownLatch;

import pl.evdedex.metro.browseview.BrowseViewLayoutManager;
import pl.evdedex.metro.collectionview.view.DpsRecyclerView;

/**
 * The card grid of a browse page. Its ready latch opens after the first layout of its cards.
 * Only the page in focus is offered to accessibility services.
 */
public class BrowseView extends DpsRecyclerView {

    private final CountDownLatch _readyLatch = new CountDownLatch(1);

    public BrowseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownLatch getReadyLatch() {
        return _readyLatch;
    }

    public void setIsOnFocus(boolean isOnFocus) {
        setImportantForAccessibility(isOnFocus ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getAdapter() != null) {
            _readyLatch.countDown();
        }
    }

    @Override
    protected void trackScroll() {
        if (getLayoutManager() instanceof BrowseViewLayoutManager) {
            ((BrowseViewLayoutManager) getLayoutManager()).trackScroll();
        }
    }
}
