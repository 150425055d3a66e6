/*
 * Drives the activity's support action bar as a heads-up display and the pin button in its menu.
 * show cancels any pending delayed hide; hideDelayed posts the hide after a fixed delay; hide
 * cancels that post and hides unless locked. The pin button sits in the menu's action_pin item,
 * and updatePinItem decides what it shows from the focused element and content. That decision is
 * rerun when the focus changes, when a menu is set and when entitlements change, each time on the
 * UI thread through ThreadUtils. onDestroy cancels a pending hide and detaches the entitlement
 * handler.
 */
package pl.evdedex.metro.collectionview.controller;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.List;

import pl.evdedex.metro.R;
import pl.evdedex.metro.analytics.metrics.ReferralMetrics;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.pinning.PinView;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.ViewFactory;

/**
 * The HUD is the activity's action bar, shown and hidden over the content. It carries the
 * collection's title and the pin button of the focused collection. While locked it stays shown.
 */
public class HudViewController {

    /**
     * Delay before hideDelayed hides the bar.
     */
    private static final long HIDE_DELAY_MS = 3000;

    private final AppCompatActivity _activity;
    private final ThreadUtils _threadUtils;
    private final ViewFactory _viewFactory;

    /**
     * Set by lockShown and cleared by unlock; only hide reads it.
     */
    private boolean _locked = false;
    /**
     * Null until a menu with action_pin is set; updatePinItem does nothing while it is null.
     */
    private MenuItem _pinItem = null;
    /**
     * Created once and moved into each new menu, so its collection survives menu recreation.
     */
    private PinView _pinView = null;
    private CollectionElement _focusElement = null;
    private ContentElement _focusContent = null;

    private final EntitlementService _entitlementService;

    private final Runnable _updatePinItemRunnable = new Runnable() {
        @Override
        public void run() {
            updatePinItem();
        }
    };

    /** A focused collection can become entitled (or stop being) after it got the focus. */
    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> productIds) {
            // The product ids are not used; the pin item is re-evaluated against the current focus
            // on the UI thread.
            _threadUtils.runOnUiThread(_updatePinItemRunnable);
        }
    };

    /**
     * Kept as one instance so that removeUiThreadRunnable can cancel a hide that hideDelayed
     * posted.
     */
    private final Runnable _hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    HudViewController(AppCompatActivity activity, ThreadUtils threadUtils, ReferralMetrics referralMetrics,
                      BackgroundExecutor executor, NetworkUtils networkUtils, EntitlementService entitlementService,
                      AuthenticationModel authenticationModel, ViewFactory viewFactory, PreferencesService preferencesService) {
        _activity = activity;
        _threadUtils = threadUtils;
        _viewFactory = viewFactory;
        _entitlementService = entitlementService;
        // Stays registered until onDestroy removes the handler.
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
    }

    public void show() {
        // A hide posted by an earlier hideDelayed no longer fires after the bar is shown.
        _threadUtils.removeUiThreadRunnable(_hideRunnable);
        final ActionBar actionBar = _activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    /**
     * Does nothing while locked.
     */
    public void hide() {
        // The pending hide is cancelled even while locked, so a locked bar is not hidden later by
        // it.
        _threadUtils.removeUiThreadRunnable(_hideRunnable);
        final ActionBar actionBar = _activity.getSupportActionBar();
        if (!_locked && actionBar != null) {
            actionBar.hide();
        }
    }

    public void hideDelayed() {
        _threadUtils.postOnUiThread(_hideRunnable, HIDE_DELAY_MS, true);
    }

    public void toggle() {
        // With no action bar, isVisible is false, so toggle calls show, which then finds no bar to
        // show.
        if (isVisible()) {
            hide();
        } else {
            show();
        }
    }

    public void lockShown() {
        _locked = true;
        show();
    }

    public void unlock() {
        // The bar stays shown; the next hide or hideDelayed hides it.
        _locked = false;
    }

    public boolean isVisible() {
        final ActionBar actionBar = _activity.getSupportActionBar();
        // False when the activity has no support action bar.
        return actionBar != null && actionBar.isShowing();
    }

    /**
     * Puts the pin button into the menu's pin item.
     */
    public void setActionBarMenu(Menu menu) {
        // A menu without action_pin leaves _pinItem null, and the pin view stays out of any menu.
        _pinItem = menu.findItem(R.id.action_pin);
        if (_pinItem != null) {
            if (_pinView == null) {
                _pinView = _viewFactory.createPinView(_activity, null);
            } else if (_pinView.getParent() instanceof ViewGroup) {
                // A recreated menu takes over the button from the old one.
                ((ViewGroup) _pinView.getParent()).removeView(_pinView);
            }
            _pinItem.setActionView(_pinView);
            // The activity hides the new item; a focus that came before the menu shows it again.
            _threadUtils.postOnUiThread(_updatePinItemRunnable, 0, false);
        }
    }

    public void setCollectionContext(final CollectionContext context) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ActionBar actionBar = _activity.getSupportActionBar();
                if (actionBar != null) {
                    // Home shows the drawer toggle or the up arrow.
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    if (context.getCollection() != null) {
                        actionBar.setTitle(context.getCollection().getTitle());
                    }
                }
            }
        });
    }

    /**
     * The pin item shows for a focused collection that may be downloaded and that the reader is
     * entitled to.
     */
    public void setFocusContent(final CollectionElement collectionElement, final ContentElement contentElement) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _focusElement = collectionElement;
                _focusContent = contentElement;
                updatePinItem();
            }
        });
    }

    private void updatePinItem() {
        if (_pinItem == null) {
            return;
        }
        // All three must hold: a collection that allows download but is not entitled hides the
        // item. _pinView is not null here, because _pinItem is set only after the view exists.
        if (_focusContent instanceof Collection && ((Collection) _focusContent).getAllowDownload()
                && _focusContent.isEntitled()) {
            _pinView.setCollection(_focusElement, (Collection) _focusContent);
            _pinItem.setVisible(true);
        } else {
            // The view is cleared so it no longer refers to an earlier focused collection.
            _pinView.setCollection(null, null);
            _pinItem.setVisible(false);
        }
    }

    public void onDestroy() {
        _threadUtils.removeUiThreadRunnable(_hideRunnable);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
        if (_pinView != null) {
            // Lets the pin view drop its collection when the HUD goes away.
            _pinView.setCollection(null, null);
        }
    }
}
