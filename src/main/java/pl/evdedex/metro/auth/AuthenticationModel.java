package pl.evdedex.metro.auth;

import android.content.Intent;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.collectionview.CollectionActivity;
import pl.evdedex.metro.collectionview.controller.LoadAt;
import pl.evdedex.metro.collectionview.controller.NavigationController;
import pl.evdedex.metro.collectionview.pinning.PinManager;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationOwner;
import pl.evdedex.metro.operation.OperationOwnerDelegate;
import pl.evdedex.metro.operation.SignInOperation;
import pl.evdedex.metro.operation.SignOutOperation;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.ModificationKey;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * The authentication model, provides model services and acts as a
 * facade for authentication services.
 */
@Singleton
public class AuthenticationModel implements OperationOwner {
    /**
     * The injected fields are still null while the constructor runs, so the constructor uses only
     * its own parameters.
     */
    @Inject
    BackgroundExecutor _executor;

    /** Factory used to create operations. */
    @Inject
    OperationFactory _operationFactory;

    /**
     * Contains the currently active authentication provider.
     */
    private final AuthenticationProvider _authenticationProvider;

    @Inject
    PinManager _pinManager;

    /**
     * Signal dispatched when properties change.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;

    /**
     * Delegate for operation owner logic.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null) {
        @Override
        protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation) {
            // Listeners match on this property name string, so renaming it breaks them silently.
            _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "currentStateChangingOperation", oldOperation, newOperation));
        }
    };

    /**
     * Handler registered for changes in the currently-active authentication
     * provider.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> change) {
            // Provider properties are matched by name string. A renamed provider property falls
            // through both branches and is dropped.
            if (change.getPropertyName().equals("isAuthenticated")) {
                // Re-published under the model's own property name, so model listeners never see
                // provider names.
                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "isSignedIn", change.getOldValue(), change.getNewValue()));

                // Unboxing the new value throws NullPointerException if the provider sends null
                // for this property.
                if (!(Boolean) change.getNewValue()) {
                    // Now logged out, kill all non-entitled pins.
                    _pinManager.unpinNonEntitledCollections();

                    // Create a new top-level activity to go back to home.
                    CollectionElement topLevelElement = ((Publication) MainApplication.getPublication().getCurrent()).getTopLevelContent();
                    // The top-level element's scroll state is set and persisted before the new
                    // activity is started.
                    topLevelElement.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
                    topLevelElement.backgroundPersist();

                    // Only the type and the top-level element id are given. Every other location
                    // argument is null.
                    LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevelElement.getId(), null, null, null, null, null, null, null);
                    Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
                    intent.putExtra("load_at", loadAt);
                    // We want a single activity stack with just the top-level content in it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Starting from the application context instead of an activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    MainApplication.getAppContext().startActivity(intent);
                }
            }
            else if (change.getPropertyName().equals("isAuthenticationEnabled")) {
                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "hasAuthentication", change.getOldValue(), change.getNewValue()));
            }
        }
    };

    /**
     * Constructor.
     * @param signalFactory Factory to create signals.
     * @param authenticationProvider The authentication provider to which we will
     * delegate the actual authentication mechanism.
     */
    @Inject
    public AuthenticationModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        // The delegate and handler fields read _changedSignal only when they dispatch, which is
        // after this assignment.
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        // Field initializers run before this body, so the handler is already non-null when it is
        // subscribed.
        _authenticationProvider.getChangedSignal().add(_authenticationChangedHandler);
    }

    /**
     * Gets the current state-changing operation.
     * @return The current state-changing operation (if any).
     */
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    /**
     * Registers a new operation.
     * @param operation The new operation to be tracked.
     */
    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    /**
     * Notifies the owner that an operation has completed.
     * @param operation The operation that completed.
     */
    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    /**
     * Validates a modification key.
     * @param key The key to validate.
     * @return True if the key is valid, false otherwise.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    /**
     * Gets the change signal for this model.
     * @return The change signal for this model.
     */
    public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Starts a sign-in operation.
     * @param username The user name to use for sign-in
     * @param password The password to use for sign-in
     * @return The new SignInOperation object (if one could successfully be started)
     */
    public SignInOperation signIn(String username, String password) {
        SignInOperation result = null;

        // Only one state-changing operation may run at a time. While one is in progress, nothing
        // is started and null is returned, so callers must handle null.
        if (getCurrentStateChangingOperation() == null) {
            SignInOperation op = _operationFactory.createSignIn(this, username, password, null);
            try {
                op.start(_executor);
                // Set only after start succeeds. On DoubleStartException the failure is logged and
                // null is returned.
                result = op;
            }
            catch (Operation.DoubleStartException ex) {
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }

        }

        return result;
    }

    /**
     * Starts a sign-out operation.
     * @return The new SignOutOperation object (if one could successfully be started)
     */
    public SignOutOperation signOut() {
        SignOutOperation result = null;

        // The same single-operation rule as signIn applies here: a busy model returns null.
        if (getCurrentStateChangingOperation() == null) {
            SignOutOperation op = _operationFactory.createSignOut(this);
            try {
                op.start(_executor);
                result = op;
            }
            catch (Operation.DoubleStartException ex) {
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }

        }

        return result;
    }

    /**
     * Gets a value indicating whether the user has currently signed in.
     * @return True if the user has currently signed in, false otherwise.
     */
    public boolean isSignedIn() {
        // Read from the provider on every call and never cached here.
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * Gets a value indicating whether authentication is available.
     * @return True if authentication is available, false otherwise.
     */
    public boolean hasAuthentication() {
        // Read from the provider on every call and never cached here.
        return _authenticationProvider.isAuthenticationEnabled();
    }
}
