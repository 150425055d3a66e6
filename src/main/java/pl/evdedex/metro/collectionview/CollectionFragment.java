/*
 * Fragment that builds and hosts a collection's view through a CollectionViewController from the
 * injected factory, and fades out the overlay used for the shared-element transition. The
 * constructor injects its dependencies from the application graph and then creates five lifecycle
 * signals. Each lifecycle callback forwards to the controller when one exists and then dispatches
 * its signal, so listeners run after the controller has handled the event. onCreateView builds the
 * controller and view once; later calls reuse that view and point the HUD back at the existing
 * context. Only the resumed, paused and destroyed signals have getters.
 */
package pl.evdedex.metro.collectionview;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.analytics.AnalyticsTracker;
import pl.evdedex.metro.collectionview.controller.CollectionViewController;
import pl.evdedex.metro.collectionview.controller.CollectionViewUtils;
import pl.evdedex.metro.collectionview.controller.LoadAt;
import pl.evdedex.metro.collectionview.controller.ViewControllerFactory;
import pl.evdedex.metro.collectionview.view.CollectionView;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;

/**
 * Collection fragment hosts the collection view and the collection context connected to it
 */
public class CollectionFragment extends Fragment {
    /**
     * Assigned by the inject call in the constructor, before the signals are created.
     */
    @Inject ViewControllerFactory _controllerFactory;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject SignalFactory _signalFactory;

    /**
     * Null until the first onCreateView. The lifecycle callbacks check for null, but
     * getCollectionContext and hideTransitionView do not, so both require onCreateView to have
     * run.
     */
    private CollectionViewController _collectionController = null;
    private CollectionView _contentView = null;
    private View _transitionView = null;
    /**
     * Read only when the view is first built, so setTransitionName has to be called before the
     * first onCreateView to take effect.
     */
    private String _transitionName = null;

    /**
     * Final and created in the constructor from _signalFactory, which only exists after injection.
     */
    private final SignalFactory.SignalImpl<Void> _fragmentStartedSignal;
    private final SignalFactory.SignalImpl<Void> _fragmentResumedSignal;
    private final SignalFactory.SignalImpl<Void> _fragmentPausedSignal;
    private final SignalFactory.SignalImpl<Void> _fragmentStoppedSignal;
    private final SignalFactory.SignalImpl<Void> _fragmentDestroyedSignal;

    public CollectionFragment() {
        // Must come first: without it _signalFactory is still null and the next line throws a
        // NullPointerException.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _fragmentStartedSignal = _signalFactory.createSignal();
        _fragmentResumedSignal = _signalFactory.createSignal();
        _fragmentPausedSignal = _signalFactory.createSignal();
        _fragmentStoppedSignal = _signalFactory.createSignal();
        _fragmentDestroyedSignal = _signalFactory.createSignal();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // the hosting activity is assumed to always be a CollectionActivity
        CollectionActivity mainActivity = (CollectionActivity)getActivity();

        // An Android view can have only one parent, and adding one that still has a parent throws
        // IllegalStateException, so the kept view is detached before being returned.
        if (_contentView != null) {
            if (_contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup)_contentView.getParent()).removeView(_contentView);
            }

            // reusing the existing view: restore the HUD's collection context and focused content
            CollectionContext kocontext = _collectionController.getContext();
            if (kocontext != null) {
                mainActivity.getHudViewController().setCollectionContext(kocontext);
                CollectionElement focus = kocontext.getCollectionElementInFocus();
                mainActivity.getHudViewController().setFocusContent(focus, focus.getContentElement());
            }
            return _contentView;
        }

        LoadAt loadAt;
        boolean isTransitionAnimated = true;

        Bundle args = getArguments();
        // A load_at argument means an animated transition; otherwise the load position comes from
        // the activity's intent and animation is turned off.
        if (args != null && args.containsKey("load_at")) {
            loadAt = (LoadAt)args.getSerializable("load_at");
        } else {
            loadAt = _collectionViewUtils.getLoadAtFromIntent(getActivity().getIntent());
            isTransitionAnimated = false;
        }

        _collectionController = _controllerFactory.createCollectionViewController(mainActivity, mainActivity.getHudViewController(), this, loadAt);
        _contentView = (CollectionView)_collectionController.getView();

        CollectionElement collectionItem = _collectionController.getCollectionElement();

        _transitionView = _contentView.findViewById(R.id.collectionTransitionOverlay);

        // setTransitionName is available only from API level 21, so older devices never get the
        // animated transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _transitionView.setTransitionName(_transitionName);
        } else {
            isTransitionAnimated = false;
        }

        // With no element, a sideloaded one, or no animation, the overlay fades out right away;
        // otherwise it stays visible until hideTransitionView is called.
        if (collectionItem == null || collectionItem.getContentElement().isSideloaded() || !isTransitionAnimated) {
            _collectionController.setActivityTransitionCompleted();
            hideTransitionView();
        }

        return _contentView;
    }

    @SuppressLint("NewApi")
    public void hideTransitionView() {
        _collectionController.setActivityTransitionCompleted();
        // Fades the overlay from fully opaque to transparent over 1000 ms. It is set INVISIBLE
        // only when the animation ends, so it still takes up its place in the layout.
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1000);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _transitionView.setVisibility(View.INVISIBLE);
            }
        });

        _transitionView.startAnimation(fadeOut);
    }

    @Override
    public void onStart() {
        super.onStart();
        _fragmentStartedSignal.dispatch(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, before the controller resumes and before the resumed signal is
        // dispatched.
        if (_analyticsTracker.isOptInDialogRequired()) {
            _analyticsTracker.showEnableUsageTrackerPrompt(getActivity());
        } else {
            _analyticsTracker.setPrivacyStatus(null);
        }

        if (_collectionController != null) {
            _collectionController.onResume();
        }

        _fragmentResumedSignal.dispatch(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_collectionController != null) {
            _collectionController.onPause();
        }

        _fragmentPausedSignal.dispatch(null);
    }

    @Override
    public void onStop() {
        super.onStop();

        _fragmentStoppedSignal.dispatch(null);
    }

    @Override
    public void onDestroy() {
        // The controller is destroyed before the destroyed signal fires, so listeners run after
        // teardown.
        super.onDestroy();

        if (_collectionController != null) {
            _collectionController.onDestroy();
        }

        _fragmentDestroyedSignal.dispatch(null);
    }

    public CollectionContext getCollectionContext() {
        return _collectionController.getContext();
    }

    public View getTransitionView() {
        return _transitionView;
    }

    public void setTransitionName(String transitionName) {
        _transitionName = transitionName;
    }

    public Signal<Void> getResumedSignal() {
        return _fragmentResumedSignal;
    }

    public Signal<Void> getPausedSignal() {
        return _fragmentPausedSignal;
    }

    public Signal<Void> getDestroyedSignal() {
        return _fragmentDestroyedSignal;
    }
}
