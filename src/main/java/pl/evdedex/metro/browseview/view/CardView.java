/*
 * Binds one card to a view whose touch handling goes through a gesture listener, while
 * onTouchEvent consumes nothing. setDistilledTemplate must be called before setCard for the
 * thumbnail to be requested at the template's image size. Each setCard ends in onThumbnailDone,
 * which sets the done flag and calls the listener, whether the image loaded, failed or did not
 * exist. A confirmed tap becomes performClick, whose click listener runs open. open sends a click
 * event, then either follows a banner's link or stores the card as the parent's scroll target and
 * navigates.
 */
package pl.evdedex.metro.browseview.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.analytics.ArticleEvents;
import pl.evdedex.metro.analytics.BannerEvents;
import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.controller.LoadAt;
import pl.evdedex.metro.collectionview.controller.NavigationController;
import pl.evdedex.metro.collectionview.gesture.HasOnGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.glide.DpsGlideUrl;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Banner;
import pl.evdedex.metro.model.Card;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.CollectionScrollPosition;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.DistilledCardTemplate;
import pl.evdedex.metro.model.DynamicSizedImageHref;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * One card of a browse page: the content's thumbnail, sized by the distilled template, and its
 * texts. A tap on a clickable card opens its content in the parent collection's content view as a
 * new fragment, with the card's transition view as shared element; a banner opens its web link.
 */
public class CardView extends FrameLayout implements HasOnGestureListener {

    /**
     * Called once a setCard's thumbnail work ends: on success, on failure, or when there is no
     * thumbnail to load.
     */
    public interface CardViewListener {
        void onThumbnailDone();
    }

    @Inject SettingsService _settingsService;
    @Inject BackgroundExecutor _executor;
    @Inject CollectionEvents _collectionEvents;
    @Inject ArticleEvents _articleEvents;
    @Inject BannerEvents _bannerEvents;

    private DistilledCardTemplate _distilledTemplate = null;
    private Card _card = null;
    private CollectionElement _parentCollectionElement = null;
    private CollectionContext _collectionContext = null;
    private CardViewListener _listener = null;
    /**
     * volatile so that a read on another thread sees the latest write from the Glide callbacks.
     */
    private volatile boolean _thumbnailDone = false;

    private ImageView _thumbnailView;
    private View _transitionView;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Non-clickable cards ignore taps, and open runs only through performClick and the
            // click listener.
            return isClickable() && performClick();
        }
    };

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection happens in the constructor, so the services are set before any setter or click
        // can use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setCard and the transition methods use these fields directly, so the inflated layout has
        // to contain both ids.
        _thumbnailView = (ImageView) findViewById(R.id.thumbnail_view);
        _transitionView = findViewById(R.id.card_transition_view);
    }

    public void setDistilledTemplate(DistilledCardTemplate distilledTemplate) {
        _distilledTemplate = distilledTemplate;
    }

    public void setParentCollectionElement(CollectionElement parentCollectionElement) {
        _parentCollectionElement = parentCollectionElement;
    }

    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
    }

    public void setContentDescriptionForAccessibility(String text) {
        setContentDescription(text);
    }

    public void setCardViewListener(CardViewListener listener) {
        _listener = listener;
    }

    public boolean isThumbnailDone() {
        return _thumbnailDone;
    }

    public View getTransitionView() {
        return _transitionView;
    }

    public void hideTransitionView() {
        _transitionView.setVisibility(INVISIBLE);
    }

    /**
     * Shows the card and loads its thumbnail in the size its distilled template asks for, the
     * size pinning stored it in.
     */
    public void setCard(Card card) {
        // Setting the same card again keeps the current image and load instead of restarting them.
        if (card == _card) {
            return;
        }
        _card = card;
        // Reset so a reader does not take the previous card's thumbnail as done.
        _thumbnailDone = false;
        final ContentElement<?> content = card == null ? null : card.getContentElement();
        final DynamicSizedImageHref href = content == null ? null : content.getDynamicThumbnailHref();
        String url = null;
        if (href != null) {
            try {
                // The delivery URL is built from the content id and an href sized for the
                // template's image, or from the default href when no template was set.
                url = _settingsService.createDeliveryUrl(content.getId(), _distilledTemplate != null
                        ? href.getHrefForSize(_distilledTemplate.image.width, _distilledTemplate.image.height)
                        : href.getDefaultHref());
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to create the card thumbnail url");
            }
        }
        // No card, no content, no thumbnail href or a failed URL all end here.
        if (url == null) {
            // Clearing cancels any load still pending from a previous card, so its image cannot
            // land on this one.
            Glide.clear(_thumbnailView);
            _thumbnailView.setImageDrawable(null);
            onThumbnailDone();
            return;
        }
        Glide.with(getContext()).load(new DpsGlideUrl(content, url, null))
                .centerCrop()
                .listener(new RequestListener<DpsGlideUrl, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                        DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Failed to load the card thumbnail %s", model);
                        onThumbnailDone();
                        // Returning false leaves the failure to Glide's usual handling; the
                        // listener only records completion.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        onThumbnailDone();
                        // Again false, so Glide still sets the image itself.
                        return false;
                    }
                })
                .into(_thumbnailView);
    }

    private void onThumbnailDone() {
        _thumbnailDone = true;
        if (_listener != null) {
            _listener.onThumbnailDone();
        }
    }

    private void open() {
        // Without its card, collection context or parent element, a tap does nothing.
        if (_card == null || _collectionContext == null || _parentCollectionElement == null) {
            return;
        }
        final CollectionElement element = _card.getCollectionElement();
        final ContentElement<?> content = element.getContentElement();
        // The click is tracked before navigating, for banners as well.
        trackClick(element, content);

        if (content instanceof Banner) {
            // A banner never navigates to a collection; only its web link is handed to the
            // navigation controller.
            _collectionContext.getNavigationController().handleUri(content, Uri.parse(((Banner) content).getWebLinkUrl()), false);
            return;
        }

        // The parent collection opens with the card's content in focus.
        _parentCollectionElement.setScrollPosition(new CollectionScrollPosition(content.getName()),
                new NavigationController.ScrollDescriptor(this, false), false);
        // The new scroll position is saved in the background before the navigation to the parent
        // element starts.
        _parentCollectionElement.backgroundPersist();
        // The load targets the parent element by its id, together with the current publication and
        // the drawer element and drawer collection ids.
        final LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID,
                _parentCollectionElement.getId(), null, null, null,
                _collectionContext.getPublication().getCurrent().getId(),
                _collectionContext.getDrawerCollectionElement().getId(),
                _collectionContext.getDrawerCollection().getId(), null);

        // The name is unique per element, for example an element id abc gives card_abc, so the
        // shared element transition is tied to this card.
        _transitionView.setTransitionName("card_" + element.getId());
        // The view may have been hidden by hideTransitionView, and it has to be visible to act as
        // a shared element.
        _transitionView.setVisibility(VISIBLE);
        _collectionContext.getActivity().navigateTo(loadAt, this);
    }

    private void trackClick(final CollectionElement element, final ContentElement<?> content) {
        // The parent is captured now so a later setParentCollectionElement cannot change the
        // event.
        final CollectionElement parent = _parentCollectionElement;
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Content of any other type sends no click event.
                if (content instanceof Article) {
                    _articleEvents.trackClick(element, parent);
                } else if (content instanceof Collection) {
                    _collectionEvents.trackClick(element, parent);
                } else if (content instanceof Banner) {
                    _bannerEvents.trackClick(element, parent);
                }
            }
        });
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are never consumed here; taps arrive only through the gesture listener.
        return false;
    }
}
