/*
 * Wraps an InflightPolicyManager so AuthServicesParser can store parsed policies in its
 * authServices map.
 */
package inflight.policy;

public class ServiceOwnerAdapter implements AuthServicesParser.ServiceOwner {
  public final InflightPolicyManager owner;

  public ServiceOwnerAdapter(InflightPolicyManager pOwner) {
    owner = pOwner;
  }
}
