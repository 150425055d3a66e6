/*
 * Supplies offer rows to a RecyclerView, each inflated from offer_view and filled with one Offer's
 * label, description and price. The list starts with whatever the entitlement service already
 * holds for the element, and setOffers can replace it later and redraw every row. When a row is
 * bound, the element, the offer, the gesture flag and the executor are handed on to the row's
 * view. That view must be an OfferItemView, because binding casts the inflated root to that type.
 */
package pl.evdedex.metro.collectionview.paywall;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.List;

import pl.evdedex.metro.R;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.entitlement.Offer;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder> {
    /**
     * Looks up the three text views once, when a row is inflated, so that rebinding a recycled row
     * does not search its view tree again.
     */
    public static class OffersViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView priceView;

        public OffersViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView)itemView.findViewById(R.id.offer_title_textview);
            descriptionView = (TextView)itemView.findViewById(R.id.offer_description_textview);
            priceView = (TextView)itemView.findViewById(R.id.offer_price_textview);
        }
    }

    private final @NonNull ContentElement _element;
    private final boolean _customGesturesEnabled;
    @NonNull private final BackgroundExecutor _executor;
    /**
     * A null list is treated as empty by getItemCount and by binding.
     */
    @Nullable private List<Offer> _offers = null;

    public OffersAdapter(@NonNull ContentElement element,
                         boolean customGesturesEnabled,
                         @NonNull EntitlementService entitlementService,
                         @NonNull BackgroundExecutor executor) {
        super();

        _element = element;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;

        // The offers already known for this element are shown at once, without waiting for
        // setOffers.
        _offers = entitlementService.getExistingOffers(_element);
    }

    public void setOffers(List<Offer> offers) {
        _offers = offers;
        // Stores the caller's list itself, then makes the RecyclerView rebind every visible row
        // from it.
        this.notifyDataSetChanged();
    }

    @Override
    public OffersViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.offer_view, viewGroup, false);

        return new OffersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OffersViewHolder viewHolder, int i) {
        // A position outside the list, or a null list, falls through to the else branch, which
        // clears the row instead of throwing.
        if (_offers != null && i < _offers.size()) {
            final Offer offer = _offers.get(i);

            viewHolder.titleView.setText(offer.label);

            // GONE rather than INVISIBLE, so an offer with a null or empty description leaves no
            // blank gap in its row.
            viewHolder.descriptionView.setVisibility(Strings.isNullOrEmpty(offer.description)? View.GONE : View.VISIBLE);
            viewHolder.descriptionView.setText(offer.description);

            viewHolder.priceView.setText(offer.price);

            ((OfferItemView)viewHolder.itemView).init(_element, offer, _customGesturesEnabled, _executor);
        }
        else {
            // Clears the text so that a recycled holder does not keep showing the previous offer's
            // values.
            viewHolder.titleView.setText(null);
            viewHolder.descriptionView.setVisibility(View.GONE);
            viewHolder.priceView.setText(null);

            DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", i);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single constant view type is enough.
        return 1;
    }

    @Override
    public int getItemCount() {
        return _offers == null? 0 : _offers.size();
    }
}
