/*
 * The view finds its child widgets in onFinishInflate, gets its collaborators through
 * postConstruct, and builds its offers list each time it is attached. Attaching creates a new
 * OffersAdapter, subscribes to the entitlement service's offers-changed signal and asks the
 * content element to refresh its offers. Detaching unsubscribes again. When a dispatch names every
 * product id of the element, the adapter gets the service's current offers on the UI thread.
 * setImageViewUrl reads the settings service and updateAuthenticationState reads the
 * authentication model, so both depend on postConstruct having run.
 */
package pl.evdedex.metro.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.Set;

import pl.evdedex.metro.R;
import pl.evdedex.metro.auth.AuthenticationFragment;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.DynamicSizedImageHref;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Stands in front of content the reader is not entitled to: its title, author and thumbnail, the
 * offers to buy it and, when signed out, a way to sign in. postConstruct must run before it is
 * attached. Inside the collection screen its offers take taps as gestures; in a dialog they are
 * plain clicks.
 */
public class PaywallView extends LinearLayout {

    /**
     * While this is null, attaching builds no adapter and subscribes to nothing.
     */
    private ContentElement<?> _contentElement;
    private EntitlementService _entitlementService;
    private AuthenticationModel _authModel;
    private ThreadUtils _threadUtils;
    private BackgroundExecutor _executor;
    private SettingsService _settingsService;

    private ImageView _thumbnail;
    private TextView _title;
    private TextView _author;
    private OffersRecyclerView _offersList;
    /**
     * A new adapter replaces this one on every attach, so it always matches the window the view is
     * currently in.
     */
    private OffersAdapter _offersAdapter;
    private View _subscriberLabel;
    private View _signInButton;

    public PaywallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The setters below use these fields, so they only work once inflation has finished.
        _thumbnail = (ImageView) findViewById(R.id.paywall_thumbnail);
        _title = (TextView) findViewById(R.id.paywall_title);
        _author = (TextView) findViewById(R.id.paywall_author);
        _offersList = (OffersRecyclerView) findViewById(R.id.paywall_offers);
        _subscriberLabel = findViewById(R.id.paywall_subscriber);
        _signInButton = findViewById(R.id.paywall_sign_in);
        _signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's context must be an Activity here, or the cast throws
                // ClassCastException.
                AuthenticationFragment.showAuthenticationDialog((Activity) getContext());
            }
        });
    }

    public void postConstruct(Collection collection,
                              ContentElement<?> contentElement,
                              EntitlementService entitlementService,
                              AuthenticationModel authModel,
                              ThreadUtils threadUtils,
                              BackgroundExecutor executor,
                              SettingsService settingsService) {
        // This only stores the arguments. The adapter and the signal subscription are set up in
        // onAttachedToWindow, so this must run before attach for them to happen.
        _contentElement = contentElement;
        _entitlementService = entitlementService;
        _authModel = authModel;
        _threadUtils = threadUtils;
        _executor = executor;
        _settingsService = settingsService;
    }

    public void setTitle(String title) {
        _title.setText(title);
    }

    public void setAuthor(String author) {
        _author.setText(author);
        // GONE collapses the row, so a missing author leaves no empty gap.
        _author.setVisibility(author == null ? GONE : VISIBLE);
    }

    /**
     * Loads the entity's thumbnail; a null href hides it.
     */
    public void setImageViewUrl(String entityId, DynamicSizedImageHref href) {
        String url = null;
        if (href != null) {
            try {
                // If this throws IOException, url stays null and the thumbnail is hidden, just as
                // for a null href.
                url = _settingsService.createDeliveryUrl(entityId, href.getDefaultHref());
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.OFFERS, e, "Failed to create the paywall thumbnail url");
            }
        }
        if (url == null) {
            _thumbnail.setVisibility(GONE);
        } else {
            _thumbnail.setVisibility(VISIBLE);
            // centerCrop fills the whole view and crops the overflow.
            Glide.with(getContext()).load(url).centerCrop().into(_thumbnail);
        }
    }

    /**
     * Signing in is offered only while signed out and where the publication has sign-in.
     */
    public void updateAuthenticationState() {
        // && binds tighter than ?:, so the result is VISIBLE only when sign-in exists and the user
        // is signed out. For example, having authentication and being signed in gives GONE.
        final int visibility = _authModel.hasAuthentication() && !_authModel.isSignedIn() ? VISIBLE : GONE;
        _subscriberLabel.setVisibility(visibility);
        _signInButton.setVisibility(visibility);
    }

    /**
     * Fades the paywall out, then hides it.
     */
    public void hidePaywall() {
        final AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An AlphaAnimation does not keep its end state by default, so without this the
                // view would snap back to full opacity.
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(fadeOut);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_contentElement == null) {
            return;
        }
        // Touches reach the collection screen's gesture listener only in the activity's own window.
        final boolean customGesturesEnabled = getContext() instanceof Activity
                && getRootView() == ((Activity) getContext()).getWindow().getDecorView();
        // The adapter and the list get the same flag, so taps are handled the same way by both.
        _offersAdapter = new OffersAdapter(_contentElement, customGesturesEnabled, _entitlementService, _executor);
        _offersList.setCustomGesturesEnabled(customGesturesEnabled);
        _offersList.setAdapter(_offersAdapter);
        // Subscribing before refreshOffers means a dispatch caused by the refresh still reaches
        // the handler.
        _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
        _contentElement.refreshOffers();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the add in onAttachedToWindow, so a detached view stops receiving offer
        // updates.
        _entitlementService.getOffersChangedSignal().remove(_offersChangedHandler);
        super.onDetachedFromWindow();
    }

    /**
     * Kept as a field so that remove gets the same instance that add registered.
     */
    private final Signal.Handler<Set<String>> _offersChangedHandler = new Signal.Handler<Set<String>>() {
        @Override
        public void onDispatch(Set<String> productIds) {
            // Acts only when the changed ids cover all of the element's ids. With element ids {a,
            // b}, a dispatch of {a} is ignored and {a, b, c} updates. An element with no ids
            // always matches.
            if (productIds.containsAll(_contentElement.getProductIds())) {
                // Adapter changes must happen on the UI thread, whichever thread dispatched the
                // signal.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _offersAdapter.setOffers(_entitlementService.getExistingOffers(_contentElement));
                    }
                });
            }
        }
    };
}
