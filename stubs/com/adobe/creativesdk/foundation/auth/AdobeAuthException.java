// Stand-in for the sign-in SDK's AdobeAuthException (com.adobe.creativesdk.foundation.auth), which is
// not part of this build: the error a failed sign-in or sign-out reports.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthException extends Exception {
    public AdobeAuthException(String message) {
        super(message);
    }
}
