package pl.evdedex.metro.auth;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.ViewerException;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationState;
import pl.evdedex.metro.operation.SignInOperation;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/**
 * Carries out the sign-in the authentication fragment asks for and reports the outcome back to it.
 */
public class AuthenticationHandler {
    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    ThreadUtils _threadUtils;

    private final AuthenticationFragment _authFragment;

    /**
     * The running sign-in, if any. Only touched on the UI thread.
     */
    private SignInOperation _signInOperation = null;

    private final Signal.Handler<Operation<Void>> _signInRemovedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> operation) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSignInDone(operation);
                }
            });
        }
    };

    /**
     * Constructor.
     * @param authFragment The authentication fragment this handler will be
     * interacting with.
     */
    public AuthenticationHandler(AuthenticationFragment authFragment) {
        _authFragment = authFragment;
    }

    /**
     * Starts signing in.
     */
    public void signIn(String username, String password) {
        // Null while another sign-in or sign-out is running.
        SignInOperation operation = _authenticationModel.signIn(username, password);
        if (operation != null) {
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Signing in");
            _signInOperation = operation;
            _authFragment.setSigningIn(true);
            operation.getRemovedSignal().add(_signInRemovedHandler);
            // The operation may have finished before the handler was added.
            _signInRemovedHandler.onDispatch(operation);
        }
    }

    /**
     * Stops reporting to the fragment, whose view is going away.
     */
    public void release() {
        if (_signInOperation != null) {
            _signInOperation.getRemovedSignal().remove(_signInRemovedHandler);
            _signInOperation = null;
        }
    }

    private void onSignInDone(Operation<Void> operation) {
        if (operation != _signInOperation || !operation.isDone())
            return;

        release();
        _authFragment.setSigningIn(false);

        if (operation.getState() == OperationState.COMPLETED && _authenticationModel.isSignedIn()) {
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Signed in");
            _authFragment.dismissAllowingStateLoss();
        } else {
            Throwable throwable = operation.getThrowable();
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Sign in failed: %s", throwable);
            String errorText = throwable instanceof ViewerException
                    ? ((ViewerException) throwable).getUserFacingErrorMessage()
                    : MainApplication.getResourceString(R.string.auth_error_failed);
            _authFragment.showTransientError(R.id.auth_password, errorText);
        }
    }
}
