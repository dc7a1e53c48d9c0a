/*
 * Holds the authentication settings parsed for one auth method: a table of API endpoints keyed by
 * ServiceCategory and a table of portals keyed by referral id. AuthServicesParser fills these maps
 * while reading a Service element. InflightPolicyManager stores one instance per auth method.
 * Callers get copies through clone, so they can change an instance without touching the manager's
 * copy.
 */
package inflight.policy;

import app.util.AppHelpers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthServicePolicy {

  public final String authMethod;

  /**
   * Keyed by category, and the LinkedHashMap keeps the order in which APIs were added. The parser
   * uses put, so a repeated category replaces the earlier Api.
   */
  public HashMap<ServiceCategory, Api> apiByCategory = new LinkedHashMap<>();
  /**
   * Keyed by the referral id of a Portal element; a null id is accepted as a key by this map type.
   */
  public HashMap<String, Portal> portalsByReferralId = new LinkedHashMap<>();

  public AuthServicePolicy(String authMethod) {
    this.authMethod = authMethod;
  }

  @Override
  public AuthServicePolicy clone() {
    AuthServicePolicy newCopy = new AuthServicePolicy(this.authMethod);
    // Each Api value is cloned, so changing an Api in the copy leaves this policy's Api unchanged;
    // iteration keeps the original key order.
    for (Map.Entry<ServiceCategory, Api> entry : this.apiByCategory.entrySet()) {
      newCopy.apiByCategory.put(entry.getKey(), entry.getValue().clone());
    }
    for (Map.Entry<String, Portal> portal : this.portalsByReferralId.entrySet()) {
      newCopy.portalsByReferralId.put(portal.getKey(), portal.getValue());
    }
    return newCopy;
  }

  /**
   * Returns null when no API with that category was parsed for this auth method.
   */
  public Api getApi(ServiceCategory serviceCategory) {
    return this.apiByCategory.get(serviceCategory);
  }

  public static class Portal {

    public String airlineCode;
    public String url;
    public String userAgent;
    public String userVisible;

    @Override
    public Portal clone() {
      Portal newCopy = new Portal();
      newCopy.airlineCode = this.airlineCode;
      newCopy.userVisible = this.userVisible;
      newCopy.url = this.url;
      newCopy.userAgent = this.userAgent;
      return newCopy;
    }

    @Override
    public String toString() {
      StringBuilder builder = AppHelpers.buildPair("Portal{", "airlineCode=\"");
      AppHelpers.appendWithChar(builder, this.airlineCode, '\"', ", userVisible=");
      return builder.append(this.userVisible).append('\"').append('}').toString();
    }
  }

  /**
   * Endpoint details for one service category; retryInterval holds the integer parsed from the API
   * element's attribute.
   */
  public static class Api {

    public String url;
    public String userAgent;
    public int retryInterval;

    @Override
    public Api clone() {
      Api newCopy = new Api();
      newCopy.url = this.url;
      newCopy.userAgent = this.userAgent;
      newCopy.retryInterval = this.retryInterval;
      return newCopy;
    }

    @Override
    public String toString() {
      StringBuilder builder = AppHelpers.buildPair("Api{", "url=\"");
      AppHelpers.appendWithChar(builder, this.url, '\"', ", userAgent=\"");
      AppHelpers.appendWithChar(builder, this.userAgent, '\"', ", retryInterval=");
      return builder.append(this.retryInterval).append('}').toString();
    }
  }
}
