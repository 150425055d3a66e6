// Stand-in for the sign-in SDK's AdobeUXAuthManager (com.adobe.creativesdk.foundation.auth), which is
// not part of this build. Login opens no sign-in page: it signs in the user that the setting
// "PreflightUser" names (an e-mail address), with the access token of the setting
// "PreflightUserToken" (a new random one when that is not set), and reports the status to the
// started session helpers. Without a named user the login attempt fails.
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.UUID;

import pl.evdedex.metro.configuration.SettingsService;

public class AdobeUXAuthManager {
    private static final AdobeUXAuthManager SHARED = new AdobeUXAuthManager();

    public static AdobeUXAuthManager getSharedAuthManager() {
        return SHARED;
    }

    public boolean isAuthenticated() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    public void login(AdobeAuthSessionLauncher launcher) {
        SettingsService settings = new SettingsService(launcher._activity.getApplicationContext());
        String user = settings.getString("PreflightUser");
        if (user == null) {
            AdobeAuthSessionHelper.report(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed,
                    new AdobeAuthException("No user is named by the setting PreflightUser"));
            return;
        }
        String token = settings.getString("PreflightUserToken");
        AdobeAuthManager.sharedAuthManager().signIn(user, token != null ? token : UUID.randomUUID().toString());
        AdobeAuthSessionHelper.report(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn, null);
    }

    public void logout() {
        AdobeAuthManager.sharedAuthManager().logout();
        AdobeAuthSessionHelper.report(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut, null);
    }
}
