/*
 * A vertical drawer list that injects its own services during construction and passes them to its
 * list adapter. After construction, init must run before any other method touches the list. It
 * wires the RecyclerView to a vertical LinearLayoutManager and to a DrawerAdapter built from the
 * injected services. setCollectionContext then forwards a collection to that adapter once. Each
 * layout pass sets bottom padding for the current app mode and scrolls the adapter's selected row
 * into view.
 */
package pl.evdedex.metro.collectionview.drawer;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

public class DrawerView extends LinearLayout {

    @Inject
    SettingsService _settingsService;
    
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;
    
    @Inject
    SignalFactory _signalFactory;

    @Inject
    DeviceUtils _deviceUtils;
    
    @Inject
    AuthenticationModel _authModel;

    /**
     * Guards setCollectionContext so a context reaches the adapter only on the first successful
     * call.
     */
    AtomicBoolean _drawerInitialized = new AtomicBoolean(false);

    private Context _context;

    private RecyclerView _list;

    private LinearLayoutManager _layoutManager;

    public DrawerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        _context = context;

        MainApplication application = MainApplication.getApplication();
        // The @Inject fields are filled here, so they are usable from the end of the constructor
        // on, including in onLayout.
        application.getApplicationGraph().inject(this);
    }

    public void init() {
        _list = (RecyclerView) findViewById(R.id.drawer_linearlayout_list);
        _layoutManager = new LinearLayoutManager(getContext());
        _layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        _list.setLayoutManager(_layoutManager);
        DrawerAdapter adapter = new DrawerAdapter(_context, _threadUtils, _signalFactory, _authModel, _settingsService, _executor);
        _list.setAdapter(adapter);
    }
    
    public void setCollectionContext(CollectionContext collectionContext) {
        if (!_drawerInitialized.getAndSet(true)) {
            DrawerAdapter drawerAdapter = (DrawerAdapter) _list.getAdapter();
            if (drawerAdapter != null) {
                drawerAdapter.setCollectionContext(collectionContext);
            } else {
                DpsLog.w(DpsLogCategory.DRAWER, "DrawerView.setCollectionContext called before drawerView was initialized.");
                // Reopens the guard so a later call, once an adapter exists, can still deliver the
                // context.
                _drawerInitialized.set(false);
            }
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int bottomPadding = 0;
        // Preflight mode takes precedence over preview. In neither mode the padding stays 0, which
        // clears padding left by an earlier pass.
        if (MainApplication.isPreflight()) {
            bottomPadding += (int) getResources().getDimension(R.dimen.drawer_bottom_preflight);
        } else if (_settingsService.isPreview()) {
            bottomPadding += (int) getResources().getDimension(R.dimen.drawer_bottom_preview);
        }
        // Padding is applied before super.onLayout so the children are positioned with the
        // reserved bottom space.
        setPadding(0, 0, 0, bottomPadding);
        super.onLayout(changed, l, t, r, b);
        
        if (getDrawerAdapter() != null) {
            int selectedIndex = getDrawerAdapter().getSelectedIndex();
            if (selectedIndex != -1) {
                // Scrolls only when the selected row is not fully visible. For example, with rows
                // 3 through 9 fully shown, selection 12 scrolls to 12, while selection 5 leaves
                // the list still. An index of -1 means nothing is selected.
                if ((selectedIndex < _layoutManager.findFirstCompletelyVisibleItemPosition()) ||
                        (selectedIndex > _layoutManager.findLastCompletelyVisibleItemPosition())) {
                    _layoutManager.scrollToPosition(selectedIndex);
                }
            }
        }
    }
    
    public DrawerAdapter getDrawerAdapter() {
        return (DrawerAdapter) _list.getAdapter();
    }
    
}
