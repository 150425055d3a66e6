/*
 * Entitlement response extended with the list of entitlement descriptors that the details body
 * carries.
 */
package pl.evdedex.metro.entitlement;

import java.util.ArrayList;
import java.util.List;

public class EntitlementDetailsResponse extends EntitlementResponse
{
  public List<EntitlementDescriptor> entitlements = new ArrayList<EntitlementDescriptor>();
}
