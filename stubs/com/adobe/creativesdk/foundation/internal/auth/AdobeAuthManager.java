// Stand-in for the sign-in SDK's auth manager (com.adobe.creativesdk.foundation.internal.auth), which
// is not part of this build: the session of the signed-in user (kept in the app's shared preferences,
// so it outlives a restart) and the logout observers.
package com.adobe.creativesdk.foundation.internal.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.evdedex.metro.MainApplication;

public class AdobeAuthManager {
    static final String TAG = "AdobeAuthStandIn";
    private static final AdobeAuthManager SHARED = new AdobeAuthManager();

    private final List<IAdobeAuthLogoutObserver> _logoutClients = new CopyOnWriteArrayList<IAdobeAuthLogoutObserver>();

    public static AdobeAuthManager sharedAuthManager() {
        return SHARED;
    }

    private static SharedPreferences session() {
        return MainApplication.getAppContext().getSharedPreferences("AdobeAuthStandInSession", Context.MODE_PRIVATE);
    }

    public boolean isAuthenticated() {
        return session().getString("user", null) != null;
    }

    /** Null when no user is signed in. */
    public AdobeAuthUserProfile getUserProfile() {
        String user = session().getString("user", null);
        return user != null ? new AdobeAuthUserProfile(user) : null;
    }

    String getAccessToken() {
        return session().getString("token", null);
    }

    public void signIn(String user, String token) {
        Log.d(TAG, "Signed in " + user);
        session().edit().putString("user", user).putString("token", token).commit();
    }

    public void logout() {
        Log.d(TAG, "Signed out " + session().getString("user", null));
        session().edit().clear().commit();
        for (IAdobeAuthLogoutObserver client : _logoutClients) {
            client.onSuccess();
        }
    }

    public void registerLogoutClient(IAdobeAuthLogoutObserver client) {
        _logoutClients.add(client);
    }

    public void unregisterLogoutClient(IAdobeAuthLogoutObserver client) {
        _logoutClients.remove(client);
    }
}
