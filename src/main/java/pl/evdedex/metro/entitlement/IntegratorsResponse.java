/*
 * Entitlement response listing the available integrators keyed by string, with one of them named
 * as the recommended choice.
 */
package pl.evdedex.metro.entitlement;

import java.util.HashMap;
import java.util.Map;

public class IntegratorsResponse extends EntitlementResponse
{
  /**
   * A HashMap keeps no order, so iterating over the integrators gives them in no set order.
   */
  public Map<String, Integrator> integrators = new HashMap<String, Integrator>();
  public String recommendedIntegrator = null;

  public static class Integrator
  {
    public String id = null;
    public String serviceAuthUrl = null;
    public String bundleId = null;
    public String createAccountUrl = null;
    public String forgotPasswordUrl = null;
  }
}
