package pl.evdedex.metro.auth;

import android.text.Editable;
import android.text.TextWatcher;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;

/**
 * A custom TextWatcher for sign-in objects.
 *
 * When the watched field changes, it asks the authentication fragment
 * to clear the transient error it was created for.
 */
public class ErrorClearingTextWatcher implements TextWatcher {
    private String _errorText = null;
    private int _myViewId = -1;
    private AuthenticationFragment _authFragment = null;

    /**
     * Constructor.
     * @param authFragment The authentication fragment this object will be
     * interacting with.
     * @param myViewId The view ID to which we are attached.
     * @param myError The error text we should be clearing if we're still
     * in there.
     */
    public ErrorClearingTextWatcher(AuthenticationFragment authFragment,
                                    int myViewId,
                                    String myError) {
        // The fragment is called on every text change, so it must be non-null.
        _authFragment = authFragment;
        _myViewId = myViewId;
        _errorText = myError;
        DpsLog.d(DpsLogCategory.AUTH_VIEW,
                "Now creating TW for view ID [%d] with message [%s].",
                _myViewId,
                _errorText);
    }

    /**
     * Overridden from base class.
     * @param s The new text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // The watcher passes itself so the fragment can identify and detach exactly this watcher.
        // The error text lets the fragment clear the error only if that same error is still shown.
        // This runs on every edit until the watcher is removed, including deletions.
        _authFragment.clearTransientError(_myViewId, this, _errorText);
        DpsLog.d(DpsLogCategory.AUTH_VIEW,
                "Calling to remove TW for view ID [%d] with message [%s].",
                _myViewId,
                _errorText);
    }

    /**
     * Overridden from base class.
     * @param s See base class documentation.
     * @param start See base class documentation.
     * @param count See base class documentation.
     * @param after See base class documentation.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do.
    }

    /**
     * Overridden from base class.
     * @param s See base class documentation.
     * @param start See base class documentation.
     * @param before See base class documentation.
     * @param count See base class documentation.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do.
    }

    /**
     * Gets the error text.
     * @return The error text.
     */
    public String getErrorText() {
        // This is fixed at construction and never changes afterwards.
        return _errorText;
   }
}
