package pl.evdedex.metro.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * One entitlement as the service lists it. The signature, the signing key id and the access ticket
 * are those of the whole response, filled in by {@link EntitlementParser}.
 */
public class EntitlementDescriptor
{
  public String productId = null;
  public List<String> sources = new ArrayList<String>();
  /**
   * Milliseconds since the epoch; 0 means the entitlement does not expire.
   */
  public long expirationDate = 0L;
  public String signature = null;
  public String signingKeyId = null;
  public String accessTicket = null;
}
