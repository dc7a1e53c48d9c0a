/*
 * Turns pull-parser events for the AuthServices section of the policy XML into AuthServicePolicy
 * objects and stores them in the manager's authServices map. A Service start tag creates the
 * policy. API and Portal start tags create working objects, which their nested UrlEntry tags fill
 * in. The matching end tags store a clone of each working object. The fields carry this state from
 * one event to the next, so tags must arrive nested as the path arrays describe. An API or Portal
 * seen before any Service start tag finds no current policy to store into.
 */
package inflight.policy;

import app.config.XmlConfigParser;
import inflight.policy.AuthServicePolicy.Api;
import inflight.policy.AuthServicePolicy.Portal;
import app.device.state.Logger2;
import app.device.state.NumberParser;
import app.device.state.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AuthServicesParser extends XmlConfigParser {

  /**
   * Element paths from the document root; each branch of processXml is chosen by passing one of
   * these arrays to isCurrentPath.
   */
  public static final String[] servicePath = {"CMPolicy", "InflightPolicyV2", "AuthServices", "Service"};
  public static final String[] apiPath = {"CMPolicy", "InflightPolicyV2", "AuthServices", "Service", "API"};
  public static final String[] apiUrlPath = {"CMPolicy", "InflightPolicyV2", "AuthServices", "Service", "API", "UrlEntry"};
  public static final String[] portalPath = {"CMPolicy", "InflightPolicyV2", "AuthServices", "Service", "Portal"};
  public static final String[] portalUrlPath = {"CMPolicy", "InflightPolicyV2", "AuthServices", "Service", "Portal", "UrlEntry"};

  public ServiceOwner owner;
  /**
   * Working state that lives from a start tag to its matching end tag; each field is set to null
   * after its object is stored.
   */
  public AuthServicePolicy currentPolicy;
  public String authMethod;
  public ServiceCategory currentCategory;
  public Api currentApi;
  public Portal currentPortal;
  public String referralId;


  public AuthServicesParser(ServiceOwner pOwner) {
    this.owner = pOwner;
  }

  @Override
  public boolean processXml(XmlPullParser parser) throws XmlPullParserException {
    switch (parser.getEventType()) {
      case XmlPullParser.START_TAG:
        if (isCurrentPath(servicePath)) {
          this.authMethod = parser.getAttributeValue(null, "authMethod");

          this.currentPolicy = new AuthServicePolicy(this.authMethod);
        } else if (isCurrentPath(apiPath)) {
          this.currentApi = new Api();

          // Determines the ServiceCategory.
          String categoryName = parser.getAttributeValue(null, "category");

          // Matching ignores case, so category="airlineportal" selects AirlinePortal. An absent or
          // unknown name leaves currentCategory null.
          if (!StringUtils.isNullOrEmpty(categoryName)) {
            this.currentCategory = null;
            // values() builds a new array on every call, so the first lookup caches it in the
            // enum's static field for reuse.
            if (ServiceCategory.cachedValues == null) {
              ServiceCategory.cachedValues = ServiceCategory.values();
            }
            ServiceCategory[] categories = ServiceCategory.cachedValues;
            int categoryCount = categories.length;

            for (int currentCategoryIndex = 0; currentCategoryIndex < categoryCount; currentCategoryIndex++) {
              ServiceCategory category = categories[currentCategoryIndex];
              if (category.name().compareToIgnoreCase(categoryName) == 0) {
                this.currentCategory = category;
                break;
              }
            }
          }

          String retryInterval = parser.getAttributeValue(null, "retryInterval");
          this.currentApi.retryInterval = NumberParser.getInteger(retryInterval);
        } else if (isCurrentPath(apiUrlPath)) {
          this.currentApi.url = parser.getAttributeValue(null, "url");
          this.currentApi.userAgent = parser.getAttributeValue(null, "useragent");
        } else if (isCurrentPath(portalPath)) {
          this.referralId = parser.getAttributeValue(null, "referalID");
          this.currentPortal = new Portal();
          this.currentPortal.airlineCode = parser.getAttributeValue(null, "airlineCode");
          this.currentPortal.userVisible = parser.getAttributeValue(null, "visibleToUser");
        } else if ((isCurrentPath(portalUrlPath))) {
          this.currentPortal.url = parser.getAttributeValue(null, "url");
          this.currentPortal.userAgent = parser.getAttributeValue(null, "useragent");
        }
        return true;

      case XmlPullParser.END_TAG:
        if (isCurrentPath(apiPath)) {
          if (this.currentCategory != null) {
            // A clone is stored, so the map entry does not share the working Api. An API whose
            // category was not recognised is only logged and stays out of the policy.
            this.currentPolicy.apiByCategory.put(this.currentCategory, this.currentApi.clone());

            this.currentCategory = null;
            this.currentApi = null;
          } else {
            Logger2.info("SMC.AuthServicePolicy", "Unable to read this type of category");
          }
        } else if (isCurrentPath(servicePath)) {
          ServiceOwnerAdapter adapter = (ServiceOwnerAdapter) this.owner;
          // The policy is keyed by authMethod, so a later Service with the same authMethod
          // replaces the earlier policy in the manager's map.
          InflightPolicyManager.getAuthServiceMap(adapter.owner).put(this.authMethod, this.currentPolicy.clone());

          this.authMethod = null;
          this.currentPolicy = null;
        } else if (isCurrentPath(portalPath)) {
          // Portals are keyed by the referalID attribute; a repeated id replaces the earlier
          // portal in this policy.
          this.currentPolicy.portalsByReferralId.put(this.referralId, this.currentPortal.clone());

          this.referralId = null;
          this.currentPortal = null;
        }
        return true;
    }
    return true;
  }

  // Receiver of the parsed auth services; the parser expects a ServiceOwnerAdapter.
  public interface ServiceOwner {
  }
}
