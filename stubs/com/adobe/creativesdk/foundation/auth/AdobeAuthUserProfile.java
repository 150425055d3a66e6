// Stand-in for the sign-in SDK's AdobeAuthUserProfile (com.adobe.creativesdk.foundation.auth), which
// is not part of this build: the signed-in user, known by e-mail address (also the user's id); the
// display name is the part before the '@'.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthUserProfile {
    private final String _email;

    public AdobeAuthUserProfile(String email) {
        _email = email;
    }

    public String getAdobeID() {
        return _email;
    }

    public String getEmail() {
        return _email;
    }

    public String getDisplayName() {
        int at = _email.indexOf('@');
        return at > 0 ? _email.substring(0, at) : _email;
    }
}
