/*
 * Entitlement response carrying a list of offers, which stays empty until it is filled.
 */
package pl.evdedex.metro.entitlement;

import java.util.ArrayList;
import java.util.List;

public class OffersResponse extends EntitlementResponse
{
  public List<Offer> offers = new ArrayList<Offer>();
}
