package pl.evdedex.metro.browseview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.evdedex.metro.R;
import pl.evdedex.metro.browseview.utils.ReplacementTokenParser;
import pl.evdedex.metro.browseview.view.CardView;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Banner;
import pl.evdedex.metro.model.Card;
import pl.evdedex.metro.model.CardMatrix;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.DistilledCardTemplate;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.vo.CardTemplateDescriptor;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Adapter over a CardMatrix that shows one item per card plus a trailing endcap item, which is
 * always the last position.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder>
{
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout metadataGroup;
        public TextView textView1;
        public TextView textView2;
        public TextView textView3;
        public ImageView thumbnailView;

        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);

            metadataGroup = (LinearLayout) itemLayoutView.findViewById(R.id.metadata_group);
            textView1 = (TextView) itemLayoutView.findViewById(R.id.text1);
            textView2 = (TextView) itemLayoutView.findViewById(R.id.text2);
            textView3 = (TextView) itemLayoutView.findViewById(R.id.text3);
            thumbnailView = (ImageView) itemLayoutView.findViewById(R.id.thumbnail_view);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public CardAdapter(CardMatrix cardMatrix, CollectionContext collectionContext, CollectionElement collectionElement, Collection collection, ThreadUtils threadUtils)
    {
        // The matrix is read and subscribed to right away, so it is required.
        if(cardMatrix == null)
            throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");

        _cardMatrix = cardMatrix;
        _collectionContext = collectionContext;
        _collectionElement = collectionElement;
        _collection = collection;
        _threadUtils = threadUtils;

        // Keep a local item count; from here on the cards-added signal advances it and
        // notifies the inserted items.
        _count = _cardMatrix.getCount();

        // Field initializers run before the constructor body, so the handler already exists here.
        _cardMatrix.getCardsAddedSignal().add(cardsInsertedHandler);
    }

    public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates)
    {
        _distilledTemplates = distilledTemplates;
    }

    public CardMatrix getCardMatrix()
    {
        return _cardMatrix;
    }

    private final Signal.Handler<Integer> cardsInsertedHandler = new Signal.Handler<Integer>()
    {
        @Override
        public void onDispatch(final Integer data)
        {
             // Insert notifications must reach the RecyclerView on the UI thread.
             _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The range is inclusive of data: with _count 4 and data 6, positions 4, 5 and
                    // 6 are notified.
                    for (int i = _count; i <= data; i++)
                    {
                        notifyItemInserted(i);
                    }

                    // This advances by exactly the positions notified, so a later dispatch
                    // starts where this one ended.
                    _count = Math.max(_count, data + 1);
                }
            });
        }
    };

    private final CardMatrix _cardMatrix;
    private final CollectionContext _collectionContext;
    private final CollectionElement _collectionElement;
    private final Collection _collection;

    /**
     * This lags the matrix until the UI-thread handler runs. getItemCount reports this plus the
     * endcap, keeping the count in step with the notifications sent.
     */
    private int _count = 0;

    // Create new views (invoked by the layout manager)
    @Override
    public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Negative types other than -1 get no holder, and null is returned.
        ViewHolder holder = null;

        // create a new view
        if(viewType >= 0)
        {
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view, parent, false);

            CardView cv = (CardView) itemLayoutView;

            // setDistilledTemplates must have been called before the first card view is created.
            // The view type is the template index.
            DistilledCardTemplate dcard = _distilledTemplates.get(viewType);

            // With no matching template, the card view is still returned, just without one.
            if(dcard != null)
                cv.setDistilledTemplate(dcard);
            else
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);

            holder  = new ViewHolder(itemLayoutView);
        }
        else if(viewType == -1)
        {
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.endcap_view, parent, false);

            holder  = new ViewHolder(itemLayoutView);
        }

        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        // Positions at or past the card count (the endcap) bind nothing.
        if(position < _count)
        {
            Card c = _cardMatrix.get(position);

            CardView cv = null;

            // Only card-type holders carry a CardView. The endcap layout is not one.
            if (viewHolder.itemView instanceof CardView)
            {
                // - get element from your dataset at this position
                // - replace the contents of the view with that element
                cv = (CardView) viewHolder.itemView;
                cv.setCard(c);
                cv.setParentCollectionElement(_collectionElement);
                cv.setCollectionContext(_collectionContext);
            }

            // With no card, the recycled holder keeps whatever text it showed last.
            if (c != null)
            {
                CardTemplateDescriptor.MetadataGroup group = c.getTemplate().getMetadataGroup();

                ContentElement<?> content = c.getContentElement();

                Context context = viewHolder.itemView.getContext();

                // Fields are joined with single spaces. Fields "A", none, "C" give "A C". Fields
                // none, "B" give " B".
                String accessibilityText = "";

                // Absent fields clear their view, so a recycled holder does not show stale text.
                if (group.field1 != null)
                {
                    String parsedText1 = ReplacementTokenParser.parseTokenString(group.field1.text, content, context);

                    viewHolder.textView1.setText(parsedText1);
                    accessibilityText = parsedText1;
                } else
                    viewHolder.textView1.setText("");

                if (group.field2 != null)
                {
                    String parsedText2 = ReplacementTokenParser.parseTokenString(group.field2.text, content, context);

                    viewHolder.textView2.setText(parsedText2);
                    accessibilityText += " " + parsedText2;
                } else
                    viewHolder.textView2.setText("");

                if (group.field3 != null)
                {
                    String parsedText3 = ReplacementTokenParser.parseTokenString(group.field3.text, content, context);

                    viewHolder.textView3.setText(parsedText3);
                    accessibilityText += " " + parsedText3;
                } else
                    viewHolder.textView3.setText("");

                if (cv != null)
                {
                    cv.setContentDescriptionForAccessibility(accessibilityText);

                    // Set card clickable based on content element tap action type
                    boolean isClickable = isContentClickable(content);

                    // This is set on every bind because holders are reused across cards with
                    // different content.
                    cv.setClickable(isClickable);
                }
            }
        }
    }

    // Return the size of the cards dataset (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        // Add one, because we always have a card "endcap" - a separate card view at the bottom of the matrix
        return _count + 1;
    }

    public CollectionElement getCollectionElement()
    {
        return _collectionElement;
    }

    public Collection getCollection()
    {
        return _collection;
    }

    @Override
    public int getItemViewType(int position)
    {
        int type = Integer.MIN_VALUE;

        if(_cardMatrix != null)
        {
            // Special case for the end cap view.
            if (position == _count)
            {
                // The endcap type matches the -1 branch in onCreateViewHolder.
                type = -1;
            } else
            {
                // A template index must be 0 or more to be treated as a card type.
                type = _cardMatrix.get(position).getTemplate().getIndex();
            }
        }

        return type;
    }

    private SparseArray<DistilledCardTemplate> _distilledTemplates = null;
    private final ThreadUtils _threadUtils;

    private boolean isContentClickable(ContentElement content)
    {
        // Any content that is not a banner is always clickable.
        boolean isClickable = true;

        // Banners are clickable only when they open a web link that is present.
        if (content instanceof Banner)
        {
            Banner bn = (Banner) content;

            if (bn.getTapAction() != Banner.TapAction.WEB_LINK || bn.getWebLinkUrl() == null)
            {
                isClickable = false;
            }
        }

        return isClickable;
    }
}
