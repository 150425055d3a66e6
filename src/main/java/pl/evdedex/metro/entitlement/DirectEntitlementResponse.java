/*
 * Sign-in result. A code of -1 and null fields mean nothing was received.
 */
package pl.evdedex.metro.entitlement;

public class DirectEntitlementResponse {
    public int httpResponseCode = -1;
    public String token = null;
    public String errorCode = null;
}
