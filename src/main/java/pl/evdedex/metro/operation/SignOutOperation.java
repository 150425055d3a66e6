/*
 * Operation that logs out through the injected authentication provider when run; it takes no
 * inputs and returns no value.
 */
package pl.evdedex.metro.operation;

import javax.inject.Inject;

import pl.evdedex.metro.auth.AuthenticationProvider;

public class SignOutOperation extends Operation<Void>
{
    @Inject
    AuthenticationProvider _authenticationProvider;
    
    protected SignOutOperation()
    {
        super(true);
    }

    @Override
    protected void doWork() throws Throwable 
    {
        _authenticationProvider.logout();
    }
    
}
