/*
 * Hosts the collection reading screen: it builds a drawer layout, a HUD controller and a
 * CollectionFragment, and swaps fragments as the user moves between collection elements. The
 * constructor injects its services from the application graph before onCreate, so every lifecycle
 * method can use them. onCreate can return early, by finishing or by handing off to the preflight
 * projects drawer; in that case fields such as _hudController and _drawerToggle stay null.
 * Navigation goes through navigateTo, which either restarts the activity with a cleared task or
 * replaces the fragment using shared-element transitions. The drawer, back key, up button and
 * action mode all act through the current fragment's CollectionContext.
 */
package pl.evdedex.metro.collectionview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.analytics.metrics.ReferralMetrics;
import pl.evdedex.metro.auth.AuthenticationFragment;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.browseview.view.CardView;
import pl.evdedex.metro.collectionview.controller.CollectionScrollPositionManager;
import pl.evdedex.metro.collectionview.controller.CollectionViewUtils;
import pl.evdedex.metro.collectionview.controller.HudViewController;
import pl.evdedex.metro.collectionview.controller.LoadAt;
import pl.evdedex.metro.collectionview.controller.NavigationController;
import pl.evdedex.metro.collectionview.controller.ViewControllerFactory;
import pl.evdedex.metro.collectionview.drawer.DrawerMenuItem;
import pl.evdedex.metro.collectionview.drawer.DrawerView;
import pl.evdedex.metro.collectionview.gesture.DpsGestureDetector;
import pl.evdedex.metro.collectionview.gesture.DpsGestureListener;
import pl.evdedex.metro.collectionview.gesture.OnGestureListener;
import pl.evdedex.metro.collectionview.view.CollectionDrawerLayout;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.content.RendererFactory;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.image.BitmapFactory;
import pl.evdedex.metro.library.settings.SettingsActivity;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.CollectionScrollPosition;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.preflight.MasterAccount;
import pl.evdedex.metro.placeholder.TestActivity;
import pl.evdedex.metro.preflightview.PreflightModel;
import pl.evdedex.metro.preflightview.PreflightNavigator;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.transition.SimpleTransitionListener;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.DpsActivity;
import pl.evdedex.metro.utils.PerformanceLogger;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.ViewFactory;

public class CollectionActivity extends DpsActivity {
    /**
     * These fields are package-visible so the injection adapter in the same package can assign
     * them directly.
     */
    @Inject ViewControllerFactory _controllerFactory;
    @Inject RendererFactory _rendererFactory;
    @Inject BitmapFactory _bitmapFactory;
    @Inject BackgroundExecutor _executor;
    @Inject DpsGestureDetector _gestureDetector;
    @Inject DpsGestureListener _gestureListener;
    @Inject ViewFactory _viewFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject PreferencesService _preferencesService;
    @Inject ReferralMetrics _referralMetrics;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject AuthenticationModel _authenticationModel;
    @Inject PreflightModel _preflightModel;

    /**
     * Created in onCreate, and still null if onCreate returned early.
     */
    private ActionBarDrawerToggle _drawerToggle = null;
    private CollectionDrawerLayout _contentView = null;
    /**
     * The fragment currently shown in collectionContainer under "fragment_tag". navigateTo
     * replaces it, and onBackPressed re-reads it from the fragment manager after a pop.
     */
    private CollectionFragment _fragment = null;
    /**
     * Holds the last context passed to setCollectionContext. onCreate forwards it to the drawer
     * only if it was set before the drawer view existed.
     */
    private CollectionContext _collectionContext;
    private DrawerView _drawerView;
    private HudViewController _hudController;
    /**
     * onDown sets this when a touch hides the HUD, so the following onSingleTapConfirmed does not
     * toggle the HUD straight back on.
     */
    private boolean _hudAlreadyHidden = false;
    /**
     * Only set on pre-Lollipop devices, where this activity tracks the support action mode itself.
     */
    private boolean _isSupportActionModeActive = false;
    private ActionMode _actionMode = null;
    private TextView _previewModeLabel;
    private Menu _menu;
    private View _preflightMyProjectsButton;

    /**
     * Both accessibility listeners re-evaluate the refresh button, which is visible only while
     * TalkBack is on. They are added in onCreateOptionsMenu and removed in onDestroy.
     */
    private AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener =
            new AccessibilityManager.AccessibilityStateChangeListener() {
                @Override
                public void onAccessibilityStateChanged(boolean enabled) {
                    updateRefreshButton();
                }
            };

    private AccessibilityManager.TouchExplorationStateChangeListener _touchExplorationStateChangeListener =
            new AccessibilityManager.TouchExplorationStateChangeListener() {
                @Override
                public void onTouchExplorationStateChanged(boolean enabled) {
                    updateRefreshButton();
                }
            };

    /**
     * Registered only in preflight, and only between onResume and onPause. A refreshed account
     * list then re-checks access to the current publication while the screen is visible.
     */
    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler =
            new Signal.Handler<List<MasterAccount>>() {
                @Override
                public void onDispatch(List<MasterAccount> data) {
                    checkAndRevokePreflightAccess();
                }
            };

    /**
     * Registered only while a support action mode is active on pre-Lollipop devices. A change in
     * the focused element ends the action mode, while a scroll that keeps the same focus index
     * leaves it open. For example, a focus change from 2 to 3 calls finish, and a change from 2 to
     * 2 does nothing.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler
            = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            // The casts below assume that only "scrollPosition" changes carry
            // CollectionScrollPosition values, which is why the name is checked first.
            if ("scrollPosition".equals(change.getPropertyName())) {
                int newFocusIndex = ((CollectionScrollPosition) change.getNewValue()).getFocusIndex();
                int oldFocusIndex = ((CollectionScrollPosition) change.getOldValue()).getFocusIndex();

                if ((newFocusIndex != oldFocusIndex) && _actionMode != null) {
                        _actionMode.finish();
                }
            }
        }
    };

    public CollectionActivity() {
        // Injection runs before any lifecycle callback, so the @Inject fields are ready when
        // onCreate starts.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @SuppressWarnings("ResourceType") // STREAM_* from these are actually ints!
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes ahead of
        // super.onCreate and setContentView. It enables the fragment transitions that navigateTo
        // uses.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        super.onCreate(savedInstanceState);

        // Finish when launched from the launcher while not being the task root
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            // Only launcher starts, meaning the MAIN action together with the LAUNCHER category,
            // are dropped here. Other intents, such as the restart built in navigateTo, which has
            // no action, continue with normal setup.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null
                    && intentAction.equals(Intent.ACTION_MAIN)) {
                DpsLog.w(DpsLogCategory.ACTIVITY, "Main activity is not the task root. Finishing.");
                finish();
                return;
            }
        }

        // In preflight the launcher start goes to the projects drawer, which sends a signed-out
        // user to login and opens a project chosen before.
        if (MainApplication.isPreflight() && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            // Returning here skips all view setup below for this instance.
            PreflightNavigator.goToDrawerActivity(this);
            return;
        }

        _deviceUtils.setOrientationFromPreflightOrientationThenAppSettings(this);

        // In preflight, access to the current publication is checked immediately at creation and
        // not only when the account list refreshes.
        if(MainApplication.isPreflight())
            checkAndRevokePreflightAccess();

        // The HUD controller must exist before the drawer toggle, because the toggle callbacks
        // lock and unlock it.
        _hudController = _controllerFactory.createHudViewController(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        _contentView = _viewFactory.createCollectionViewContainer(this);
        setContentView(_contentView);

        // Any partial slide keeps the HUD locked visible, and a slide back to offset 0 unlocks it.
        // A drawer that is dragged and released shut therefore does not leave the HUD pinned.
        _drawerToggle = new ActionBarDrawerToggle(this, _contentView, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (slideOffset > 0)
                    _hudController.lockShown();
                else
                    _hudController.unlock();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                _hudController.lockShown();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                _hudController.unlock();
            }
        };

        _contentView.setDrawerListener(_drawerToggle);

        // The drawer indicator is chosen from the intent before the fragment exists. A nested,
        // non-top-level element shows the up arrow instead of the drawer icon.
        LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(getIntent());
        CollectionElement collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(loadAt);
        updateDrawerToggle(collectionElement);

        // Uses the same "fragment_tag" tag that onSaveInstanceState and onBackPressed use to find
        // this fragment.
        _fragment = _viewFactory.createCollectionFragment(this, savedInstanceState, "fragment_tag");

        // syncState runs after the indicator has been chosen, so the toggle draws the icon that
        // matches the drawer's current state.
        _drawerToggle.syncState();

        // The layout may not contain a drawer view, hence the null check. init runs before the
        // drawer receives any collection context.
        _drawerView = (DrawerView) findViewById(R.id.drawer);
        if (_drawerView != null) {
            _drawerView.init();
            if(_collectionContext != null) {
                _drawerView.setCollectionContext(_collectionContext);
            }
        }

        // The preview label appears only in preview mode outside preflight. In preflight the My
        // Projects button below is shown instead.
        _previewModeLabel = (TextView) findViewById(R.id.previewModeLabel);
        if(_previewModeLabel != null) {
            if (_settingsService.isPreview() && !MainApplication.isPreflight()) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _previewModeLabel.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                _previewModeLabel.setVisibility(View.VISIBLE);
            } else {
                _previewModeLabel.setVisibility(View.GONE);
            }
        }

        _preflightMyProjectsButton = findViewById(R.id.myProjects);
        if(_preflightMyProjectsButton != null) {
            if(MainApplication.isPreflight()) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _preflightMyProjectsButton.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                _preflightMyProjectsButton.setVisibility(View.VISIBLE);
                // The button opens the same preflight projects drawer that a launcher start goes
                // to.
                _preflightMyProjectsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
                    }
                });
            } else {
                _preflightMyProjectsButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the current publication by name. If the preflight model no longer permits viewing
     * it, the revoke prompt is sent through runOnUiThread so that it appears on the UI thread
     * whichever thread calls this method.
     */
    private void checkAndRevokePreflightAccess() {
        String publicationId = MainApplication.getPublication().getCurrent().getName();
        if(!_preflightModel.isPublicationViewPermitted(publicationId)) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
                }
            });
        }
    }

    /**
     * A null element is treated like a top-level one and keeps the drawer icon. Only a non-null
     * nested element switches the toggle to the up indicator.
     */
    private void updateDrawerToggle(CollectionElement collectionElement) {
        if(collectionElement != null && !collectionElement.isTopLevelCollection())
            _drawerToggle.setDrawerIndicatorEnabled(false);
        else
            _drawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fragment is stored under "fragment_tag" so that onCreate can pass it back through
        // savedInstanceState.
        if (_fragment != null)
            getSupportFragmentManager().putFragment(outState, "fragment_tag", _fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume points the injected listener at this window's decor view and at this
        // activity's HUD handling.
        _gestureListener.setRoot(getWindow().getDecorView());
        _gestureListener.setExternalOnGestureListener(
                new OnGestureListener.SimpleOnGestureListener() {
                    // A touch-down while the HUD is visible hides it and consumes the event.
                    // Otherwise the method returns false and the gesture is not consumed here.
                    @Override
                    public boolean onDown(MotionEvent e) {
                        boolean consumed = true;

                        _hudAlreadyHidden = false;
                        if (_hudController != null && _hudController.isVisible()) {
                            _hudController.hide();
                            _hudAlreadyHidden = true;
                        } else {
                            consumed = false;
                        }

                        return consumed;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        boolean consumed = false;

                        // hide keyboard on any tap
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        View currentFocus = getCurrentFocus();
                        if (currentFocus != null) {
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            currentFocus.clearFocus();
                        }

                        if (_hudController != null && !_hudAlreadyHidden) {
                            toggleHud();
                            consumed = true;
                        }

                        return consumed;
                    }
                });

        // Paired with the removal in onPause, so the handler is attached only while the activity
        // is resumed.
        if(MainApplication.isPreflight())
            _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);

        // The HUD is shown on every resume and an auto-hide is then scheduled, so returning to the
        // screen briefly reveals the controls.
        _hudController.show();

        _hudController.hideDelayed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(MainApplication.isPreflight())
            _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
    }

    /**
     * Every handled item type closes the left drawer at the end. An unknown type returns before
     * that point and leaves the drawer open.
     */
    public void onDrawerItemSelected(DrawerMenuItem item) {
        switch (item.type) {
            case COLLECTION_ELEMENT:
                final CollectionElement navTo = (CollectionElement) item.extra;

                // The delay argument is 155. If the fragment already shows the drawer's own
                // collection, navigation happens in place and the back stack is cleared. Otherwise
                // the target becomes the scroll position of the drawer's top-level element and the
                // activity restarts through navigateTo with a flushed back stack. Nothing happens
                // when there is no context.
                _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CollectionContext collectionContext = _fragment.getCollectionContext();
                        if(collectionContext != null && collectionContext.getCollection().equals(collectionContext.getDrawerCollection())) {
                            NavigationController navController = _fragment.getCollectionContext().getNavigationController();
                            // Navigation is animated only when the publication's top-level
                            // collection has horizontal navigation enabled.
                            boolean animate = ((Collection) MainApplication.getPublication().getCurrent().
                                    getTopLevelContent().getContentElement()).isHorizontalNavigationEnabled();
                            navController.navTo(navTo, animate);
                            navController.clearBackStack();
                        } else if (collectionContext != null) {
                            CollectionElement topLevelElement = collectionContext.getDrawerCollectionElement();
                            topLevelElement.setScrollPosition(new CollectionScrollPosition(
                                            navTo.getContentElement().getName()),
                                    new NavigationController.ScrollDescriptor(this, false), false);
                            // The position is persisted before the restart, so the new activity
                            // instance can load the top-level content at the stored element.
                            topLevelElement.backgroundPersist();
                            LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
                                    topLevelElement.getId(), null, null, null,
                                    collectionContext.getPublication().getCurrent().getId(),
                                    collectionContext.getDrawerCollectionElement().getId(),
                                    collectionContext.getDrawerCollection().getId(), null);
                            navigateTo(loadAt, null, true);
                        }
                    }
                }, 155, false);
                break;
            case SIGN_IN:
                // The same menu item acts as a toggle: it signs out if the user is signed in, and
                // otherwise opens the sign-in dialog.
                if (_authenticationModel.isSignedIn())
                    _authenticationModel.signOut();
                else
                    AuthenticationFragment.showAuthenticationDialog(this);
                break;

            case SETTINGS:
                final Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            case TEST_ACTIVITY:
                final Intent testActivityIntent = new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
                startActivity(testActivityIntent);
                break;
            default:
                return;
        }

        _contentView.closeDrawer(Gravity.LEFT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that no child view consumed go to the gesture detector, whose result is what
        // this method returns.
        return _gestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Renderer and bitmap resources are released only when the activity is actually finishing,
        // not when it is destroyed for a configuration change.
        if (isFinishing()) {
            _rendererFactory.releaseResources();
            _bitmapFactory.releaseResources(false);
        }

        if (_hudController != null)
            _hudController.onDestroy();

        // Removes the accessibility listeners that were added in onCreateOptionsMenu.
        _deviceUtils.getAccessibilityManager().removeTouchExplorationStateChangeListener(_touchExplorationStateChangeListener);
        _deviceUtils.getAccessibilityManager().removeAccessibilityStateChangeListener(_accessibilityStateChangeListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so that updateRefreshButton can change the refresh item later. The HUD
        // controller also receives the menu.
        getMenuInflater().inflate(R.menu.collection, menu);
        _menu = menu;
        _hudController.setActionBarMenu(menu);
        menu.findItem(2131624146).setVisible(false);
        // Sets the refresh item's visibility now. The listeners added just below keep it current
        // when TalkBack is turned on or off.
        updateRefreshButton();
        AccessibilityManager am = _deviceUtils.getAccessibilityManager();
        if (am != null)
        {
            am.addTouchExplorationStateChangeListener(_touchExplorationStateChangeListener);
            am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The fragment gets the first chance to handle the item, then the drawer toggle, which
        // handles home while the drawer indicator is on. The switch below runs only if both
        // decline.
        if ((_fragment == null || !_fragment.onOptionsItemSelected(item)) && !_drawerToggle.onOptionsItemSelected(item)) {

            switch (item.getItemId()) {

                // Item ids 1 to 5 turn performance logging on or off, write or delete its file, or
                // write the network log.
                case 1:
                    PerformanceLogger.isPerformanceLogEnabled = true;
                    break; // for on the fly log
                case 2:
                    PerformanceLogger.isPerformanceLogEnabled = false;
                    break; // for on the fly log
                case 3:
                    PerformanceLogger.writePerformanceMetricToFile();
                    break; // for on the fly log
                case 4:
                    PerformanceLogger.deletePerformanceMetricFile();
                    break; // for on the fly log
                case 5:
                    PerformanceLogger.writeNetworkLog();
                    break; // for on the fly log

                case R.id.action_refresh:
                    refreshCollection();
                    break;

                // Home is reached here only when the toggle declined it, which happens when the
                // drawer indicator is off on a nested element. It records an UP gesture and then
                // behaves like back.
                case android.R.id.home:
                    CollectionContext context = _fragment.getCollectionContext();
                    if(context != null) {
                        _referralMetrics.setMetrics(context.getCollectionElementInFocus(),
                                ReferralMetrics.GestureType.UP);
                    }
                    onBackPressed();
                    break;

                default:
                    // For any other id, handled takes the result of the framework's own handling.
                    handled = super.onOptionsItemSelected(item);
            }

        }

        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs the call. The new intent is neither stored nor used for navigation.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);

        // The toggle is told about configuration changes so it can update the indicator it draws.
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The fragment's transition view is made visible before the pop so that it is shown while
        // the back navigation runs.
        if(_fragment != null && _fragment.getTransitionView() != null) {
            _fragment.getTransitionView().setVisibility(View.VISIBLE);
        }

        _contentView.closeDrawers();
        super.onBackPressed();

        // After the pop, the fragment under "fragment_tag" is the one restored from the back
        // stack. _fragment and the drawer indicator are refreshed to match it.
        _fragment = (CollectionFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag");

        if (_fragment != null && _fragment.getCollectionContext() != null)
            updateDrawerToggle(_fragment.getCollectionContext().getCollectionElement());

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key records a BACK gesture. The navigation controller gets the first chance to
        // consume it, and default key handling runs only if it declines.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CollectionContext context = _fragment.getCollectionContext();
            if(context != null) {
                _referralMetrics.setMetrics(context.getCollectionElementInFocus(),
                        ReferralMetrics.GestureType.BACK);
                if(context.getNavigationController() != null && context.getNavigationController().handleBackNavigation())
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
      * Populates accessibility events only on the first activity launch; later events are reported as handled.
      */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Starts as true, so events after the first launch are reported as handled without being
        // populated.
        boolean dispatchPopulateAccessibilityEvent = true;

        if( MainApplication.getIsFirstActivityLaunch() )
        {
            MainApplication.setIsFirstActivityLaunch( false );

            dispatchPopulateAccessibilityEvent = super.dispatchPopulateAccessibilityEvent(event);
        }

        return dispatchPopulateAccessibilityEvent;
    }

    /**
     * The refresh item is visible only under TalkBack, which gives screen-reader users a menu
     * action that checks the focused collection for updates.
     */
    private void updateRefreshButton() {
        if( _menu != null ) {
            MenuItem refreshButton = _menu.findItem(R.id.action_refresh);
            if (refreshButton != null) {
                if ((_deviceUtils.isTalkbackEnabled())) {
                    refreshButton.setVisible(true);
                } else {
                    refreshButton.setVisible(false);
                }
            }
        }
    }

    /**
     * The update check runs on the background executor. It applies only to a focused element whose
     * content is a Collection and is skipped when that content is a shell at run time.
     */
    private void refreshCollection() {
        final CollectionElement element = getCollectionElementInFocus();
        if (element != null && element.getContentElement() instanceof Collection) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!element.getContentElement().isShell()) {
                        element.getUnversionedReference().checkForUpdate();
                    }
                }
            });
        }
    }

    /**
     * The focused element is found by using the focus index of the current scroll position as an
     * index into its viewable elements. A missing context returns null, and so does an
     * out-of-range index, such as -1 or 5 in a list of 5 elements.
     */
    private CollectionElement getCollectionElementInFocus() {
        if (_fragment.getCollectionContext() != null) {
            CollectionScrollPosition position = _fragment.getCollectionContext().getScrollPositionManager().getScrollPosition();
            List<CollectionElement> collectionElements = position.getViewableElements();
            if (position.getFocusIndex() >= 0 && position.getFocusIndex() < collectionElements.size()) {
                return collectionElements.get(position.getFocusIndex());
            }
        }
        return null;
    }

    public HudViewController getHudViewController() {
        return _hudController;
    }

    /**
     * The context is kept so that onCreate can hand it to the drawer if the drawer does not exist
     * yet. The argument must not be null, because its element is read for the drawer toggle.
     */
    public void setCollectionContext(CollectionContext context) {
        _collectionContext = context;

        if(_drawerView != null)
            _drawerView.setCollectionContext(context);

        updateDrawerToggle(context.getCollectionElement());
    }

    public void navigateTo(final LoadAt loadAt, View sharedElement) {
        navigateTo(loadAt, sharedElement, false);
    }

    @SuppressLint("NewApi")
    public void navigateTo(final LoadAt loadAt, final View sharedElement, boolean flushBackStack) {
        FragmentManager manager = getSupportFragmentManager();

        if(flushBackStack) {
            Intent intent = new Intent(this, CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Together with FLAG_ACTIVITY_NO_ANIMATION, this makes the restart happen with no
            // visible transition.
            overridePendingTransition(0, 0);
        } else {
            FragmentTransaction transaction = manager.beginTransaction();
            TransitionInflater inflater = TransitionInflater.from(this);
            Transition trans = null;
            // The exit and reenter fades are set on the outgoing fragment before _fragment is
            // replaced below. The exit fade waits for the move transition's duration, so the
            // shared element finishes moving before the old content fades.
            if (inflater != null && Build.VERSION.SDK_INT >= 21) {
                trans = inflater.inflateTransition(android.R.transition.move);

                Fade exit = new Fade();
                exit.setStartDelay(trans.getDuration());
                _fragment.setExitTransition(exit);
                Fade reenter = new Fade();
                _fragment.setReenterTransition(reenter);
            }

            _fragment = new CollectionFragment();

            // The move transition also serves as the new fragment's shared-element enter
            // transition, and the new fragment hides its transition view when it ends. When the
            // return transition ends, the card's own transition view is hidden instead.
            if (inflater != null && Build.VERSION.SDK_INT >= 21) {
                    _fragment.setSharedElementEnterTransition(trans);
                    Transition sharedReturn = inflater.inflateTransition(android.R.transition.move);
                    _fragment.setSharedElementReturnTransition(sharedReturn);
                    trans.addListener(new SimpleTransitionListener() {
                        @Override
                        public void onTransitionEnd(Transition transition) {
                            // The transition callback passes its work to the UI thread before it
                            // touches any views.
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _fragment.hideTransitionView();
                                }
                            });
                        }
                    });
                    sharedReturn.addListener(new SimpleTransitionListener() {
                        @Override
                        public void onTransitionEnd(Transition transition) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((CardView) sharedElement).hideTransitionView();
                                }
                            });
                        }
                    });
            }

            if (loadAt != null) {
                Bundle arguments = new Bundle();
                // The load target reaches the new fragment through its arguments under "load_at",
                // the same key that the restart intent uses.
                arguments.putSerializable("load_at", loadAt);
                _fragment.setArguments(arguments);
            }

            // Requires sharedElement to be a CardView. The new fragment takes the card's
            // transition name so that the framework can pair the two views.
            if (sharedElement != null && Build.VERSION.SDK_INT >= 21) {
                View transitionView = ((CardView) sharedElement).getTransitionView();
                _fragment.setTransitionName(transitionView.getTransitionName());
                transaction.addSharedElement(transitionView, transitionView.getTransitionName());
            }

            // Adding the transaction to the back stack lets onBackPressed pop back to the previous
            // fragment, which is then found again by tag.
            transaction.addToBackStack(null);
            transaction.replace(R.id.collectionContainer, _fragment, "fragment_tag");
            transaction.commit();
        }
    }

    public void toggleHud() {
        if (_hudController != null)
            _hudController.toggle();
    }

    /**
     * Only pre-Lollipop devices set this flag, so on newer versions it stays false.
     */
    public boolean isSupportActionModeActive() {
        return _isSupportActionModeActive;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        // On pre-Lollipop devices the activity records the mode and listens for focus changes so
        // it can end the mode. On all versions the HUD stays locked visible until the mode
        // finishes.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && _fragment != null) {
            CollectionContext context = _fragment.getCollectionContext();
            if(context != null)
                context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
            _actionMode = mode;
            _isSupportActionModeActive = true;
        }
        _hudController.lockShown();
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        // Reverses the pre-Lollipop registration, then unlocks the HUD that was locked when the
        // mode started.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && _fragment != null) {
            CollectionContext context = _fragment.getCollectionContext();
            if(context != null)
                context.getScrollPositionManager().getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
            _isSupportActionModeActive = false;
        }
        _hudController.unlock();
        super.onSupportActionModeFinished(mode);
    }
}
