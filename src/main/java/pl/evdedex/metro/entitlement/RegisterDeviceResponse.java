/*
 * Pairs a device id with a device ticket, and both start as null.
 */
package pl.evdedex.metro.entitlement;

public class RegisterDeviceResponse
{
  public String deviceId = null;
  public String deviceTicket = null;
}
