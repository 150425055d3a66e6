/*
 * Maps each registered overlay, keyed by article id and overlay id, to its view. It sets a click
 * listener on that view when the overlay has click bindings. A click runs each binding in list
 * order; only OpenLinkAction is carried out, and other actions are logged. Links are routed by URI
 * scheme to the NavigationController of the CollectionContext given in postConstruct, so
 * postConstruct must run before the first link opens.
 */
package pl.evdedex.metro.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.evdedex.metro.articlemodel.ButtonOverlay;
import pl.evdedex.metro.articlemodel.OnEventOverlayBinding;
import pl.evdedex.metro.articlemodel.OpenLinkAction;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.CollectionFragment;
import pl.evdedex.metro.collectionview.controller.NavigationController;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * Carries out the actions bound to the events of the overlays shown in one collection. An overlay
 * view registers while its overlay is in the lifecycle windows; a click on it then runs the
 * overlay's click bindings. Links go through the collection's NavigationController, after a
 * confirmation when the link asks for one.
 */
public class OverlayBindingActionService {
    private final CollectionFragment _fragment;
    /**
     * Set once by postConstruct and read by openLink.
     */
    private CollectionContext _context;
    private final Map<String, View> _registeredViews = new HashMap<String, View>();

    public OverlayBindingActionService(BackgroundExecutor executor, CollectionFragment fragment) {
        _fragment = fragment;
    }

    public void postConstruct(CollectionContext context) {
        // A null context or a second call throws IllegalStateException, so the context can be set
        // only once.
        if (context == null || _context != null) {
            throw new IllegalStateException();
        }
        _context = context;
    }

    public void registerOverlay(final Article article, final Overlay overlay, View view) {
        String key = getKey(article, overlay);
        // Registering the same view again under the same key is a no-op, so repeated registration
        // does not rebuild the listener.
        if (_registeredViews.get(key) == view) {
            return;
        }
        _registeredViews.put(key, view);
        // Only a ButtonOverlay carries bindings. Any other overlay gets an empty list here, and
        // its view gets no listener. The list is read once, at registration.
        final List<OnEventOverlayBinding> clickBindings = getBindings(overlay, OnEventOverlayBinding.Type.CLICK);
        if (!clickBindings.isEmpty()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (OnEventOverlayBinding binding : clickBindings) {
                        // Each click binding runs in list order, so one click may open several
                        // links.
                        performAction(article, overlay, binding);
                    }
                }
            });
        }
    }

    public void unregisterOverlay(Article article, Overlay overlay) {
        // Removing the entry and clearing the listener makes later clicks on the view do nothing.
        // An unknown key leaves everything as it is.
        View view = _registeredViews.remove(getKey(article, overlay));
        if (view != null) {
            view.setOnClickListener(null);
        }
    }

    private void performAction(final Article article, Overlay overlay, OnEventOverlayBinding binding) {
        if (binding.action instanceof OpenLinkAction) {
            final OpenLinkAction action = (OpenLinkAction) binding.action;
            Activity activity = _fragment.getActivity();
            // The confirmation dialog needs an Activity. When the fragment has none, the link
            // opens without asking. Cancel only closes the dialog.
            if (action.requestNavigationConfirmation && activity != null) {
                new AlertDialog.Builder(activity)
                        .setMessage(action.uri.toString())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openLink(article, action);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                openLink(article, action);
            }
        } else {
            // A binding with any other action type does nothing beyond this warning.
            DpsLog.w(DpsLogCategory.OVERLAYS, "No action for the binding of overlay %s", overlay.id);
        }
    }

    /** navto and goto links move within the publication; any other opens in the app or outside it. */
    private void openLink(Article article, OpenLinkAction action) {
        Uri uri = action.uri;
        NavigationController navigationController = _context.getNavigationController();
        // Scheme checks ignore case. A URI without a scheme fails both checks and goes to
        // handleUri.
        if ("navto".equalsIgnoreCase(uri.getScheme())) {
            navigationController.handleNavToUri(uri);
        } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
            navigationController.handleGoToUri(uri);
        } else {
            navigationController.handleUri(article, uri, action.openInApplication);
        }
    }

    private static List<OnEventOverlayBinding> getBindings(Overlay overlay, OnEventOverlayBinding.Type type) {
        // Returns a fresh list each time, empty when nothing matches.
        List<OnEventOverlayBinding> bindings = new ArrayList<OnEventOverlayBinding>();
        if (overlay instanceof ButtonOverlay) {
            for (OnEventOverlayBinding binding : ((ButtonOverlay) overlay).bindings) {
                if (binding.type == type) {
                    bindings.add(binding);
                }
            }
        }
        return bindings;
    }

    private static String getKey(Article article, Overlay overlay) {
        // For example, article "a1" and overlay "7" give "a1/7". Two overlays with the same id in
        // the same article share a key.
        return article.getId() + "/" + overlay.id;
    }
}
