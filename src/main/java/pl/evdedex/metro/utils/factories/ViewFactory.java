/*
 * Builds the app's views and the collection fragment. Most methods inflate a layout through the
 * activity's LayoutInflater and cast the root to the expected view class. The splash, paywall and
 * pin views also get a postConstruct call, and the paywall and pin views receive services that
 * were field-injected here. The factory must therefore come from the injection graph rather than
 * from plain new. createCollectionFragment restores a saved CollectionFragment, or falls back to
 * addFragment, which adds and commits a new one.
 */
package pl.evdedex.metro.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.browseview.view.UpdatePill;
import pl.evdedex.metro.collectionview.CollectionFragment;
import pl.evdedex.metro.collectionview.paywall.PaywallView;
import pl.evdedex.metro.collectionview.pinning.PinManager;
import pl.evdedex.metro.collectionview.pinning.PinView;
import pl.evdedex.metro.collectionview.view.ArticleView;
import pl.evdedex.metro.collectionview.view.CollectionDrawerLayout;
import pl.evdedex.metro.collectionview.view.CollectionView;
import pl.evdedex.metro.collectionview.view.EntityView;
import pl.evdedex.metro.collectionview.view.SplashScreenView;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.content.ScrollView2D;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

@Singleton
public class ViewFactory {
    /**
     * Field-injected like the other services below, so it stays null until the adapter's
     * injectMembers runs after construction.
     */
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    public ViewFactory() { }

    @Inject
    BackgroundExecutor _executor;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    AuthenticationModel _authModel;

    @Inject
    SettingsService _settingsService;

    @Inject
    PinManager _pinManager;

    @Inject
    CollectionEvents _collectionEvents;

    public ScrollView2D createScrollView(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout's own layout_ attributes are dropped and the caller sets
        // layout parameters when adding the view; a layout whose root is not a ScrollView2D fails
        // with ClassCastException.
        ScrollView2D scrollView = (ScrollView2D) inflater.inflate(2130903111, null);

        return scrollView;
    }

    public ArticleView createArticleView(Activity activity) {
        return new ArticleView(activity);
    }

    public EntityView createBrowseView(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        EntityView browseView = (EntityView) inflater.inflate(2130903103, null);

        return browseView;
    }

    public SplashScreenView createSplashScreenView(Activity activity, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the root with attachToRoot set to false builds layout parameters for that parent
        // without adding the view, so the caller must add it.
        SplashScreenView splashView = (SplashScreenView) inflater.inflate(2130903112, root, false);
        // Runs only after inflation, once the view and its children exist.
        splashView.postConstruct();

        return splashView;
    }

    public PaywallView createPaywallView(Activity activity, ViewGroup root, Collection collection, ContentElement contentElement) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PaywallView paywallView = (PaywallView) inflater.inflate(2130903105, root, false);

        // Hands the collection, the content element and five injected services to the view; any
        // service is null if this factory was not injected.
        paywallView.postConstruct(collection,
                contentElement,
                _entitlementService,
                _authModel,
                _threadUtils,
                _executor,
                _settingsService
        );

        return paywallView;
    }

    public UpdatePill createUpdatePill(Activity activity, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UpdatePill updatePill = (UpdatePill) inflater.inflate(2130903113, root, false);
        return updatePill;
    }

    public PinView createPinView(Activity activity, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PinView pinView = (PinView) inflater.inflate(2130903107, root, false);
        // Same after-inflation setup as the paywall view, passing three injected services.
        pinView.postConstruct(_pinManager, _threadUtils, _collectionEvents);
        return pinView;
    }

    public CollectionView createCollectionFragmentLayout(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, like the scroll view, so the caller attaches it.
        CollectionView layout = (CollectionView) inflater.inflate(2130903086, null);
        return layout;
    }

    /**
     * Takes any Context rather than an Activity, since it needs only the inflater service.
     */
    public CollectionDrawerLayout createCollectionViewContainer(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CollectionDrawerLayout view = (CollectionDrawerLayout) inflater.inflate(2130903066, null);
        return view;
    }

    /**
     * Returns the CollectionFragment restored from savedInstanceState, or adds a new one
     * when there is no saved state or no fragment was saved under fragmentTag.
     */
    public CollectionFragment createCollectionFragment(FragmentActivity activity, Bundle savedInstanceState, String fragmentTag) {
        CollectionFragment collectionFragment;

        // Without saved state there is nothing to look up, so a new fragment is added directly.
        if (savedInstanceState == null) {
            collectionFragment = this.addFragment(activity, fragmentTag);
        } else {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Looks up the fragment reference that was saved under fragmentTag in this bundle.
            collectionFragment = (CollectionFragment) fragmentManager.getFragment(savedInstanceState, fragmentTag);

            // Nothing was restored, so add a new fragment with the tag.
            if (collectionFragment == null) {
                collectionFragment = this.addFragment(activity, fragmentTag);
            }
        }

        return collectionFragment;
    }

    /**
     * Adds a new CollectionFragment tagged with fragmentTag and commits the transaction.
     *
     * @param activity
     * @return the added Fragment
     */
    private CollectionFragment addFragment(FragmentActivity activity, String fragmentTag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Opens a new transaction on each call; the fragment is added to the container and tagged
        // so the fragment manager can find it by fragmentTag.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        CollectionFragment collectionFragment = new CollectionFragment();

        fragmentTransaction.add(2131624033, collectionFragment, fragmentTag);

        // commit() schedules the transaction rather than running it, so the returned fragment is
        // not yet attached; committing after the activity has saved its state throws
        // IllegalStateException.
        fragmentTransaction.commit();

        return collectionFragment;
    }
}
