/*
 * Supplies the side drawer's RecyclerView with its rows and the selected row. updateIfNeeded
 * rebuilds the list on the background executor from the drawer collection's leading chunk followed
 * by the fixed rows. It then hands the list to the UI thread, where it replaces the shown rows
 * only if the rows or the selection differ. Rows are compared by type, by identity of their extra
 * and by label. The constructor starts with the fixed rows alone, so the drawer has rows before
 * any context is set. _items and _selectedIndex are replaced only on the UI thread.
 */
package pl.evdedex.metro.collectionview.drawer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.evdedex.metro.R;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.collectionview.CollectionActivity;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * The side drawer's rows: the loaded elements of the drawer (top-level) collection, then sign in
 * or out where the publication has sign-in, settings and, outside production, the test screen. A
 * tapped row goes to CollectionActivity.onDrawerItemSelected. The row of what is shown now is
 * selected.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {

    /**
     * The inflated row layout's root is itself the label, so the item view is cast to TextView.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView _label;

        ViewHolder(View itemView) {
            super(itemView);
            _label = (TextView) itemView;
        }
    }

    private final Context _context;
    private final ThreadUtils _threadUtils;
    private final AuthenticationModel _authModel;
    private final SettingsService _settingsService;
    private final BackgroundExecutor _executor;

    private CollectionContext _collectionContext = null;
    /**
     * Replaced as a whole by updateIfNeeded and not changed after it is shown.
     */
    private List<DrawerMenuItem> _items = new ArrayList<>();
    /**
     * -1 selects no row in onBindViewHolder.
     */
    private int _selectedIndex = -1;

    public DrawerAdapter(Context context, ThreadUtils threadUtils, SignalFactory signalFactory, AuthenticationModel authModel,
                         SettingsService settingsService, BackgroundExecutor executor) {
        _context = context;
        _threadUtils = threadUtils;
        _authModel = authModel;
        _settingsService = settingsService;
        _executor = executor;
        _items = createFixedItems(new ArrayList<DrawerMenuItem>());
    }

    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
        // Each new context triggers a rebuild, even if the rows come out unchanged.
        updateIfNeeded();
    }

    public int getSelectedIndex() {
        return _selectedIndex;
    }

    /**
     * Rebuilds the rows in the background and shows them if they or the selection changed.
     */
    public void updateIfNeeded() {
        // Read into a local before the background work, so that work uses the context of this call
        // even if a later call replaces the field.
        final CollectionContext collectionContext = _collectionContext;
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<DrawerMenuItem> items = new ArrayList<>();
                int selectedIndex = -1;
                if (collectionContext != null) {
                    final Collection drawerCollection = collectionContext.getDrawerCollection();
                    // Only the leading chunk's elements become rows; no drawer collection or no
                    // chunk gives the fixed rows only.
                    final ISignalingPagedChunk chunk = drawerCollection == null ? null : drawerCollection.getLeadingChunk();
                    // The row of the focused element when the drawer collection is shown, else the
                    // row that leads to the collection shown.
                    final ContentElement<?> shown;
                    // While the drawer collection itself is shown, the focused element B selects
                    // B's row; while a collection C is shown, C's row is selected.
                    if (collectionContext.getCollection().equals(drawerCollection)) {
                        final CollectionElement focus = collectionContext.getCollectionElementInFocus();
                        shown = focus == null ? null : focus.getContentElement();
                    } else {
                        shown = collectionContext.getCollection();
                    }
                    if (chunk != null) {
                        for (CollectionElement element : chunk.getViewableElements()) {
                            final ContentElement<?> content = element.getContentElement();
                            // The index is the row's position, because it is read before the add;
                            // if several elements match, the last one stays selected.
                            if (content != null && content.equals(shown)) {
                                selectedIndex = items.size();
                            }
                            // An element without content gets a row with a null label.
                            items.add(new DrawerMenuItem(DrawerMenuItem.Type.COLLECTION_ELEMENT,
                                    content == null ? null : content.getTitle(), element));
                        }
                    }
                }
                // Fixed rows come after the collection rows, so the selected index still points at
                // the right row.
                createFixedItems(items);

                final int newSelectedIndex = selectedIndex;
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread, where _items is read and written, and skips
                        // notifyDataSetChanged when nothing changed.
                        if (newSelectedIndex != _selectedIndex || !sameRows(items, _items)) {
                            _items = items;
                            _selectedIndex = newSelectedIndex;
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    private List<DrawerMenuItem> createFixedItems(List<DrawerMenuItem> items) {
        // The sign-in label reflects the state at rebuild time and changes only with the next
        // rebuild.
        if (_authModel.hasAuthentication()) {
            items.add(new DrawerMenuItem(DrawerMenuItem.Type.SIGN_IN, _context.getString(
                    _authModel.isSignedIn() ? R.string.drawer_sign_out : R.string.drawer_sign_in), null));
        }
        items.add(new DrawerMenuItem(DrawerMenuItem.Type.SETTINGS, _context.getString(R.string.drawer_settings), null));
        if (!_settingsService.isProduction()) {
            items.add(new DrawerMenuItem(DrawerMenuItem.Type.TEST_ACTIVITY, _context.getString(R.string.drawer_test_activity), null));
        }
        return items;
    }

    /**
     * Extras are compared by reference and labels with a null-safe equals, so the same element
     * loaded again as a new object counts as a changed row.
     */
    private static boolean sameRows(List<DrawerMenuItem> a, List<DrawerMenuItem> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            final DrawerMenuItem x = a.get(i);
            final DrawerMenuItem y = b.get(i);
            if (x.type != y.type || x.extra != y.extra || (x.label == null ? y.label != null : !x.label.equals(y.label))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent here; the RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_menu_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final DrawerMenuItem item = _items.get(position);
        holder._label.setText(item.label);
        // Selection is set on every bind, so a reused row view does not keep a stale selection.
        holder.itemView.setSelected(position == _selectedIndex);
        // The context must be a CollectionActivity; the cast happens on each tap and passes the
        // row's item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollectionActivity) _context).onDrawerItemSelected(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }
}
