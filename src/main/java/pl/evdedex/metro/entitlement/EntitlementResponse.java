package pl.evdedex.metro.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * The part every entitlement service response carries: the device ticket and the integrators this
 * device is associated with.
 */
public class EntitlementResponse
{
  public String deviceTicket = null;
  public List<AssociatedDevice> associatedDevices = new ArrayList<AssociatedDevice>();

  public static class AssociatedDevice
  {
    public String id = null;
    public String authToken = null;
  }
}
