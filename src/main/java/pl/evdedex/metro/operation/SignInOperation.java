/*
 * Cancelable operation that passes the stored username, password and token to the injected
 * authentication provider when it runs, and produces no result value.
 */
package pl.evdedex.metro.operation;

import javax.inject.Inject;

import pl.evdedex.metro.auth.AuthenticationProvider;

public class SignInOperation extends Operation<Void>
{
    @Inject
    AuthenticationProvider _authenticationProvider;
    private final String _username;
    private final String _password;
    private final String _token;
    
    /**
     * Being protected, it can only be called from this package or subclasses.
     */
    protected SignInOperation(final String username, final String password, final String token)
    {
        super(true);
        _username = username;
        _password = password;
        _token = token;
        _isCancelable = true;
    }

    @Override
    protected void doWork() throws Throwable 
    {
        _authenticationProvider.authenticate(_username, _password, _token);
    }
    
}
