/*
 * Shows the paywall for one collection as a translucent dialog and closes it once it is no longer
 * needed. showDialog adds at most one such fragment, under the tag "PaywallDialog", and passes
 * only the collection id in its arguments. onAttach injects the dependencies from the application
 * graph. onCreateDialog then reloads the collection by id, builds the PaywallView and subscribes
 * to authentication and entitlement changes, and onDestroyView unsubscribes. The dialog closes
 * when the user signs in or when entitlements change for any of the collection's product ids.
 */
package pl.evdedex.metro.collectionview.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.auth.AuthenticationModel;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.factories.ViewFactory;

public class PaywallDialogFragment extends DialogFragment {
    /**
     * These three fields are filled in onAttach, which runs before onCreateDialog uses them.
     */
    @Inject ViewFactory _viewFactory;
    @Inject AuthenticationModel _authenticationModel;
    @Inject EntitlementService _entitlementService;
    /**
     * Stays null if the database query throws or finds no row, and in that case the entitlements
     * handler never dismisses the dialog.
     */
    private @Nullable Collection _collection = null;
    private @Nullable PaywallView _paywallView = null;

    public static void showDialog(Activity activity,
                                  @NonNull Collection collection) {
        // A null activity or fragment manager means no dialog is shown.
        FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();

        if (fragmentManager != null) {
            final Fragment existingFragment = fragmentManager.findFragmentByTag("PaywallDialog");

            // The tag lookup prevents a second paywall from being stacked on top of one that is
            // already showing, for example after a repeated tap.
            if (existingFragment == null) {
                final PaywallDialogFragment newFragment = new PaywallDialogFragment();
                final Bundle bundle = new Bundle();
                // Only the id is stored because arguments survive the fragment being recreated,
                // and onCreateDialog reloads the collection from the database with it.
                bundle.putString("collectionId", collection.getId());

                newFragment.setArguments(bundle);
                newFragment.show(fragmentManager, "PaywallDialog");

                // Required to make the fragment available
                fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Assumes the application context is a MainApplication; any other type fails this cast.
        final MainApplication mainApplication = (MainApplication) activity.getApplicationContext();

        mainApplication.getApplicationGraph().inject(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        if (bundle == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }

        final String collectionId = bundle.getString("collectionId");
        if (collectionId == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }

        // Shares Collection.DATABASE_LOCK with other code reading Collection rows, so the query
        // runs under the same lock.
        synchronized (Collection.DATABASE_LOCK) {
            try {
                _collection = (Collection) Collection.getDao().queryForId(collectionId);
            } catch (SQLException ignored) {
                // Intentionally ignored since we'll leave the field null
            }
        }

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        // _collection may be null here, and it is passed unchanged to the factory in both argument
        // positions.
        _paywallView = _viewFactory.createPaywallView(getActivity(), null, _collection, _collection);

        // Handlers are added here and removed in onDestroyView. Without that removal, the signals
        // would keep calling a fragment whose dialog is already gone.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
        // Sets the view's sign-in state now, since the handlers only react to later changes.
        _paywallView.updateAuthenticationState();

        dialog.setContentView(_paywallView);
        // Pans the window rather than resizing the paywall when the soft keyboard opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    }

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
                @Override
                public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
                    for (PropertyChange<AuthenticationModel> dataValue : data) {
                        // Only a change of isSignedIn that leaves the user signed in closes the
                        // dialog; signing out leaves it open. dismissAllowingStateLoss is used
                        // because a signal can arrive after the state has been saved, when a plain
                        // dismiss would throw.
                        if (dataValue.getPropertyName().equals("isSignedIn") && _authenticationModel.isSignedIn()) {
                            dismissAllowingStateLoss();
                        }
                    }
                }
            };

    private final Signal.Handler<List<String>> _entitlementsChangedHandler =
            new Signal.Handler<List<String>>() {
                @Override
                public void onDispatch(List<String> data) {
                    // Dismisses when any changed id is one of the collection's products; for
                    // example, data ["a","b"] with product ids ["b"] is not disjoint, so the
                    // dialog closes.
                    if (_collection != null && !Collections.disjoint(data, _collection.getProductIds())) {
                        dismissAllowingStateLoss();
                    }
                }
            };
}
