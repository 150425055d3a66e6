package pl.evdedex.metro.auth;

import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;

/**
 * Interface for objects providing authentication services.
 */
public interface AuthenticationProvider {
    /**
     * Signal raised when properties of the authentication provider change.
     * @return Signal raised when the properties of the authentication provider
     * change.
     */
    Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();

    /**
     * Authenticates user credentials.
     * @param username The user name to check.
     * @param password The password to check.
     * @return True if authentication was successful, false otherwise.
     * @throws Exception If an error occurs.
     */
    boolean authenticate(String username, String password, String extra) throws Exception;

    /**
     * Gets a value indicating whether the user is currently authenticated.
     * @return A value indicating whether the user is currently authenticated.
     */
    boolean isAuthenticated();

    /**
     * Gets a value indicating whether authentication is enabled.
     * @return A value indicating whether authentication is enabled.
     */
    boolean isAuthenticationEnabled();

    /**
     * Logs out without any user interaction.
     */
    void logout();
}
