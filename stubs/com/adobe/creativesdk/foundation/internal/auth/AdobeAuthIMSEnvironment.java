// Stand-in for the sign-in SDK's service environments (com.adobe.creativesdk.foundation.internal.auth),
// which are not part of this build.
package com.adobe.creativesdk.foundation.internal.auth;

public enum AdobeAuthIMSEnvironment {
    AdobeAuthIMSEnvironmentStageUS
}
