/*
 * Holds one failover auth method name and its reference id, as parsed from a network's Failover
 * entry; clone builds a new instance with the same two strings.
 */
package inflight.policy;

import app.util.AppHelpers;

public class PolicyFailover {

  public String authMethod;
  public String refId;

  @Override
  public Object clone() {
    return new PolicyFailover(this.authMethod, this.refId);
  }

  public PolicyFailover(String pAuthMethod, String pRefId) {
    this.authMethod = pAuthMethod;
    this.refId = pRefId;
  }

  @Override
  public String toString() {
    StringBuilder builder = AppHelpers.buildPair("PolicyFailover{", "authMethod=\"");
    AppHelpers.appendWithChar(builder, this.authMethod, '\"', ", refID=\"");
    return builder.append(this.refId).append('\"').append('}').toString();
  }
}
