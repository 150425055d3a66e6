package pl.evdedex.metro.auth;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;

/**
 * The sign-in dialog: user name, password, sign in and cancel. A failed sign-in shows its error
 * text until the field it concerns is edited.
 */
public class AuthenticationFragment extends DialogFragment {
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;

    private AuthenticationHandler _authenticationHandler = null;
    private EditText _usernameField = null;
    private EditText _passwordField = null;
    private TextView _errorView = null;
    private View _signInButton = null;

    /**
     * The error-clearing watcher on each field, at most one per field.
     */
    private final SparseArray<TextWatcher> _errorWatchers = new SparseArray<TextWatcher>();

    public static void showAuthenticationDialog(Activity activity) {
        FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();

        // The tag check stops a second dialog stacking on the first.
        if (fragmentManager != null && fragmentManager.findFragmentByTag("AuthenticationDialog") == null) {
            new AuthenticationFragment().show(fragmentManager, "AuthenticationDialog");

            // Required to make the fragment available
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.auth_title);

        View view = inflater.inflate(R.layout.authentication_fragment, container, false);
        _usernameField = (EditText) view.findViewById(R.id.auth_username);
        _passwordField = (EditText) view.findViewById(R.id.auth_password);
        _errorView = (TextView) view.findViewById(R.id.auth_error);
        _signInButton = view.findViewById(R.id.auth_sign_in);
        _authenticationHandler = _authenticationHandlerFactory.createAuthenticationHandler(this);

        _signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _authenticationHandler.signIn(_usernameField.getText().toString(), _passwordField.getText().toString());
            }
        });
        view.findViewById(R.id.auth_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        _authenticationHandler.release();
        _errorWatchers.clear();

        super.onDestroyView();
    }

    /**
     * Shows the error text until the field viewId is edited.
     */
    public void showTransientError(int viewId, String errorText) {
        if (getView() == null)
            return;

        _errorView.setText(errorText);
        _errorView.setVisibility(View.VISIBLE);

        EditText field = (EditText) getView().findViewById(viewId);
        field.removeTextChangedListener(_errorWatchers.get(viewId));
        TextWatcher watcher = new ErrorClearingTextWatcher(this, viewId, errorText);
        _errorWatchers.put(viewId, watcher);
        field.addTextChangedListener(watcher);
    }

    /**
     * Detaches the watcher and clears the error text if it is still the one the watcher was made
     * for.
     */
    public void clearTransientError(int viewId, TextWatcher watcher, String errorText) {
        if (getView() == null)
            return;

        ((EditText) getView().findViewById(viewId)).removeTextChangedListener(watcher);
        if (_errorWatchers.get(viewId) == watcher) {
            _errorWatchers.remove(viewId);
        }

        if (errorText.equals(_errorView.getText().toString())) {
            _errorView.setText(null);
            _errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Locks the form while a sign-in runs.
     */
    public void setSigningIn(boolean signingIn) {
        _usernameField.setEnabled(!signingIn);
        _passwordField.setEnabled(!signingIn);
        _signInButton.setEnabled(!signingIn);
    }
}
