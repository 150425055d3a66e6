// Stand-in for the sign-in SDK's AdobeAuthSessionLauncher (com.adobe.creativesdk.foundation.auth),
// which is not part of this build: what login is started from. The stand-in opens no sign-in page,
// so the request code of the page's result is not kept.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

public class AdobeAuthSessionLauncher {
    final Activity _activity;

    private AdobeAuthSessionLauncher(Activity activity) {
        _activity = activity;
    }

    public static class Builder {
        private Activity _activity;

        public Builder withActivity(Activity activity) {
            _activity = activity;
            return this;
        }

        public Builder withRequestCode(int requestCode) {
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            return new AdobeAuthSessionLauncher(_activity);
        }
    }
}
