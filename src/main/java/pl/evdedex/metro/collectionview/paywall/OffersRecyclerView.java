/*
 * Shows the offer list, setting a WrappingLinearLayoutManager as soon as the view is inflated from
 * XML.
 */
package pl.evdedex.metro.collectionview.paywall;

import android.content.Context;
import android.util.AttributeSet;

import pl.evdedex.metro.collectionview.view.DpsRecyclerView;

public class OffersRecyclerView extends DpsRecyclerView {

    public OffersRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutManager(new WrappingLinearLayoutManager(context));
    }
}
