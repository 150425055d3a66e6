// Stand-in for the sign-in SDK's logout observer (com.adobe.creativesdk.foundation.internal.auth),
// which is not part of this build.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

public interface IAdobeAuthLogoutObserver {
    void onSuccess();

    void onError(AdobeAuthException error);
}
