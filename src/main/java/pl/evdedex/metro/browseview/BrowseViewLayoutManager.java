/*
 * Positions RecyclerView children itself: adapter positions below the last are cards read from the
 * adapter's CardMatrix, and the last position is always the endcap. Each layout, and each scroll
 * that moves, runs fill, which scraps all children, works out the square cell size from the
 * current width, re-adds only what overlaps the viewport and recomputes the content height that
 * the scroll clamp and scrollbar use. onFocus and onUnfocus switch impression tracking on and off.
 * Analytics calls are handed to the background executor instead of running on the caller's thread.
 */
package pl.evdedex.metro.browseview;

import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.analytics.ArticleEvents;
import pl.evdedex.metro.analytics.BannerEvents;
import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.collectionview.controller.BrowseViewController;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Banner;
import pl.evdedex.metro.model.Card;
import pl.evdedex.metro.model.CardMatrix;
import pl.evdedex.metro.model.CardTemplate;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.DistilledCardTemplate;
import pl.evdedex.metro.model.enums.Orientation;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.LayoutCardTemplate;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Lays the cards of a CardAdapter out on their CardMatrix cells, square cells splitting the width
 * into the matrix's columns, with the endcap below the last row, and scrolls them vertically.
 * While its page is in focus, each card that comes into view is tracked once as an impression.
 * The endcap in view, while online, loads the collection's next page of elements.
 */
public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {

    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final BrowseViewController _controller;

    private CardAdapter _adapter = null;
    /**
     * Vertical scroll offset in pixels, kept between 0 and the content height minus the view
     * height; fill subtracts it from every top.
     */
    private int _scrollY = 0;
    /**
     * Total height from the last fill, padding included; 0 when there is no card adapter or no
     * items.
     */
    private int _contentHeight = 0;
    /**
     * Endcap height from its last measure; 0 until the endcap has been laid out once, so the first
     * visibility check treats it as having no height.
     */
    private int _endcapHeight = 0;
    private boolean _isOnFocus = false;
    /**
     * Elements already reported as impressions since the last onFocus; a set, so each one is
     * reported only once.
     */
    private final Set<CollectionElement> _impressions = new HashSet<>();

    public BrowseViewLayoutManager(ThreadUtils threadUtils, BackgroundExecutor executor, NetworkUtils networkUtils,
                                   CollectionEvents collectionEvents, ArticleEvents articleEvents, BannerEvents bannerEvents,
                                   BrowseViewController controller) {
        _executor = executor;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _controller = controller;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A new card adapter gets the templates distilled for its matrix and the current orientation,
     * keyed by template index, before its first card view is made.
     */
    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // The old views belong to the previous adapter, and scrolling restarts at the top.
        removeAllViews();
        _scrollY = 0;
        // Any other adapter type is ignored, so fill lays out nothing.
        _adapter = newAdapter instanceof CardAdapter ? (CardAdapter) newAdapter : null;
        if (_adapter != null) {
            final CardMatrix matrix = _adapter.getCardMatrix();
            // The orientation comes from the application context's configuration at the moment the
            // adapter is attached.
            final Orientation orientation = MainApplication.getAppContext().getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
            final SparseArray<DistilledCardTemplate> distilledTemplates = new SparseArray<>();
            for (LayoutCardTemplate layoutTemplate : _adapter.getCollection().getLayout().getCardTemplates()) {
                final CardTemplate template = layoutTemplate.getCardTemplate();
                distilledTemplates.put(template.getIndex(), template.getDistilled(matrix, orientation));
            }
            _adapter.setDistilledTemplates(distilledTemplates);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // There is no incremental layout: a full fill runs every time.
        fill(recycler, state);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (_adapter != null) {
            // Without an adapter nothing was laid out, so the controller is not told.
            _controller.onLayoutManagerLayoutChildrenFinished();
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // For example, content 3000 px high in a 2000 px view, with _scrollY 900 and dy 300, gives
        // maxScrollY 1000, newScrollY 1000 and scrolled 100; content shorter than the view gives
        // maxScrollY 0.
        final int maxScrollY = Math.max(0, _contentHeight - getHeight());
        final int newScrollY = Math.max(0, Math.min(maxScrollY, _scrollY + dy));
        final int scrolled = newScrollY - _scrollY;
        if (scrolled != 0) {
            _scrollY = newScrollY;
            fill(recycler, state);
        }
        // Only the distance actually consumed is returned, which tells RecyclerView when an edge
        // was hit.
        return scrolled;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        // Short content still reports a full view, so the range is never smaller than the extent.
        return Math.max(_contentHeight, getHeight());
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return _scrollY;
    }

    /**
     * Lays out the cards that overlap the visible area, then the endcap.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // All children are scrapped first so the visible set is rebuilt from scratch; views that
        // are still wanted come back from the recycler's scrap.
        detachAndScrapAttachedViews(recycler);
        if (_adapter == null || state.getItemCount() == 0) {
            _contentHeight = 0;
            return;
        }
        final CardMatrix matrix = _adapter.getCardMatrix();
        // A matrix width of 0 is raised to 1 so the cell size never divides by zero.
        final int columns = Math.max(1, matrix.getWidth());
        final int left = getPaddingLeft();
        final int top = getPaddingTop() - _scrollY;
        // Cells are square, since the same size is used for rows: an inner width of 1080 px with 4
        // columns gives cells 270 px wide and 270 px tall.
        final int cell = (getWidth() - getPaddingLeft() - getPaddingRight()) / columns;
        // The last adapter position is the endcap, not a card.
        final int cardCount = state.getItemCount() - 1;

        int rows = 0;
        for (int i = 0; i < cardCount; i++) {
            final Card card = matrix.get(i);
            final CardMatrix.MatrixIndex location = card.getLocation();
            // A template width of -1 spans all columns.
            final int width = card.getTemplate().getWidth() == -1 ? columns : card.getTemplate().getWidth();
            final int height = card.getTemplate().getHeight();
            // Rows are counted over every card, not only the visible ones, so the content height
            // covers the whole matrix.
            rows = Math.max(rows, location.row + height);

            // A card at row 2 with height 2, a cell of 270, no top padding and _scrollY 300 gets
            // cardTop 240 and cardBottom 780.
            final int cardTop = top + location.row * cell;
            final int cardBottom = cardTop + height * cell;
            // Only cards that overlap the viewport, from 0 to the view height, get views.
            if (cardBottom > 0 && cardTop < getHeight()) {
                final View view = recycler.getViewForPosition(i);
                addView(view);
                view.measure(View.MeasureSpec.makeMeasureSpec(width * cell, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height * cell, View.MeasureSpec.EXACTLY));
                final int cardLeft = left + location.column * cell;
                layoutDecorated(view, cardLeft, cardTop, cardLeft + width * cell, cardBottom);
            }
        }

        final int endcapTop = top + rows * cell;
        // The check uses the endcap height from the previous measure, because the endcap has not
        // been measured yet in this pass.
        if (endcapTop <= getHeight() && endcapTop + _endcapHeight >= 0) {
            final View endcap = recycler.getViewForPosition(cardCount);
            addView(endcap);
            measureChild(endcap, 0, 0);
            _endcapHeight = getDecoratedMeasuredHeight(endcap);
            layoutDecorated(endcap, left, endcapTop, left + getDecoratedMeasuredWidth(endcap), endcapTop + _endcapHeight);
            final ISignalingPagedChunk chunk = matrix.getPagedChunk();
            // The load is requested on every fill while the endcap is in view and the chunk is
            // incomplete; while offline nothing is requested.
            if (chunk != null && !chunk.isComplete() && _networkUtils.isOnline()) {
                _adapter.getCollection().loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
            }
        }
        // The endcap height counts even when the endcap is off screen, using its last measured
        // value.
        _contentHeight = getPaddingTop() + rows * cell + _endcapHeight + getPaddingBottom();

        trackImpressions();
    }

    public void onFocus() {
        _isOnFocus = true;
        // Clearing the set lets the cards visible on refocus be reported again.
        _impressions.clear();
        trackImpressions();
    }

    public void onUnfocus() {
        _isOnFocus = false;
    }

    /**
     * Called after the reader scrolled the page.
     */
    public void trackScroll() {
        // The element is read on the calling thread; only the event goes through the executor.
        final CollectionElement collectionElement = _controller.getCollectionElement();
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                _collectionEvents.trackScroll(collectionElement);
            }
        });
    }

    private void trackImpressions() {
        if (!_isOnFocus || _adapter == null) {
            return;
        }
        final CardMatrix matrix = _adapter.getCardMatrix();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = getPosition(getChildAt(i));
            // Skips the endcap and any view without an adapter position.
            if (position < 0 || position >= _adapter.getItemCount() - 1) {
                continue;
            }
            final CollectionElement element = matrix.get(position).getCollectionElement();
            // add returns false for an element already reported, so duplicates are skipped.
            if (_impressions.add(element)) {
                final ContentElement<?> content = element.getContentElement();
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Content of any other type sends no impression.
                        if (content instanceof Article) {
                            _articleEvents.trackImpression(element);
                        } else if (content instanceof Collection) {
                            _collectionEvents.trackImpression(element);
                        } else if (content instanceof Banner) {
                            _bannerEvents.trackImpression(element);
                        }
                    }
                });
            }
        }
    }
}
