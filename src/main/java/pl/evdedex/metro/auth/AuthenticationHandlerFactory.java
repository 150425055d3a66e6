package pl.evdedex.metro.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory creating DI-configured AuthenticationHandler objects.
 */
@Singleton
public class AuthenticationHandlerFactory {
    /**
     * Filled in by the object graph after construction, so an instance made with plain new has a
     * null graph and createAuthenticationHandler would throw NullPointerException.
     */
    @Inject
    ObjectGraph _applicationGraph;

    /**
     * Constructor.
     */
    @Inject
    public AuthenticationHandlerFactory() {
    }

    /**
     * Creates a new AuthenticationHandler object.
     * @param authFragment The authentication fragment this handler will be
     * interacting with.
     * @return The new AuthenticationHandler.
     */
    public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment authFragment) {
        AuthenticationHandler handler = new AuthenticationHandler(authFragment);

        // The handler is created with new, so its injected fields stay unset until this call fills
        // them.
        _applicationGraph.inject(handler);

        return handler;
    }
}
