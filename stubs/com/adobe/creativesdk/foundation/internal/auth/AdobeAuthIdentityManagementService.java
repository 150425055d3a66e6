// Stand-in for the sign-in SDK's identity service (com.adobe.creativesdk.foundation.internal.auth),
// which is not part of this build: the signed-in user's access token. The stand-in has one
// environment, so setting one is only logged.
package com.adobe.creativesdk.foundation.internal.auth;

import android.util.Log;

public class AdobeAuthIdentityManagementService {
    private static final AdobeAuthIdentityManagementService SHARED = new AdobeAuthIdentityManagementService();

    public static AdobeAuthIdentityManagementService getSharedInstance() {
        return SHARED;
    }

    public void setEnvironment(AdobeAuthIMSEnvironment environment) {
        Log.d(AdobeAuthManager.TAG, "Environment " + environment);
    }

    /** Null when no user is signed in. */
    public String getAccessToken() {
        return AdobeAuthManager.sharedAuthManager().getAccessToken();
    }
}
