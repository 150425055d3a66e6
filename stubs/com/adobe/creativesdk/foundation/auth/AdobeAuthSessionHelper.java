// Stand-in for the sign-in SDK's AdobeAuthSessionHelper (com.adobe.creativesdk.foundation.auth),
// which is not part of this build. It tells its screen the sign-in status each time the screen
// comes to the front, and, while the screen is started, each sign-in and sign-out.
package com.adobe.creativesdk.foundation.auth;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdobeAuthSessionHelper {
    public enum AdobeAuthStatus {
        AdobeAuthLoggedIn,
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed,
        AdobeAuthLogoutAttemptFailed
    }

    public interface IAdobeAuthStatusCallback {
        void call(AdobeAuthStatus status, AdobeAuthException e);
    }

    private static final List<AdobeAuthSessionHelper> STARTED = new CopyOnWriteArrayList<AdobeAuthSessionHelper>();

    private final IAdobeAuthStatusCallback _callback;

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback) {
        _callback = callback;
    }

    static void report(AdobeAuthStatus status, AdobeAuthException e) {
        for (AdobeAuthSessionHelper helper : STARTED) {
            helper._callback.call(status, e);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        STARTED.add(this);
    }

    public void onResume() {
        _callback.call(AdobeAuthManager.sharedAuthManager().isAuthenticated()
                ? AdobeAuthStatus.AdobeAuthLoggedIn : AdobeAuthStatus.AdobeAuthLoggedOut, null);
    }

    public void onPause() {
    }

    public void onStop() {
        STARTED.remove(this);
    }

    public void onDestroy() {
    }

    /** No sign-in page is opened, so no page result comes back here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
