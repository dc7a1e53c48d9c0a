/*
 * Wraps an InflightPolicyManager so NetworkParser can reach its network maps.
 */
package inflight.policy;

public class NetworkOwnerAdapter implements NetworkParser.NetworkOwner {
  public final InflightPolicyManager owner;

  public NetworkOwnerAdapter(InflightPolicyManager pOwner) {
    owner = pOwner;
  }
}
