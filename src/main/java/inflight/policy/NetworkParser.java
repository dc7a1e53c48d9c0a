/*
 * Turns pull-parser events for the Networks section of the policy XML into entries in the
 * manager's networkServices and failovers maps, keyed by the ssid of the enclosing Network. Start
 * tags record the ssid and a failover's refid. End tags append the element's text, held in
 * currentText, as either a service name or a PolicyFailover. For example, a Network with ssid "X"
 * and Service texts "A" then "B" yields X to [A, B]. Two Network elements with the same ssid add
 * to one shared list instead of replacing it.
 */
package inflight.policy;

import app.config.XmlConfigParser;

import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkParser extends XmlConfigParser {

  public static final String[] networkPath = {"CMPolicy", "InflightPolicyV2", "Networks", "Network"};
  public static final String[] failoverPath = {"CMPolicy", "InflightPolicyV2", "Networks", "Network", "Failover", "AuthMethod"};
  public static final String[] supportedServicePath = {"CMPolicy", "InflightPolicyV2", "Networks", "Network", "SupportedServices", "Service"};
  /**
   * Must be a NetworkOwnerAdapter, because the end-tag branches cast it to reach the manager.
   */
  public NetworkOwner owner;
  public String currentSsid;
  public String currentRefId;

  public NetworkParser(NetworkOwner pOwner) {
    this.owner = pOwner;
  }

  @Override
  public boolean processXml(XmlPullParser parser) throws XmlPullParserException {
    switch (parser.getEventType()) {
      case XmlPullParser.START_TAG:
        if (isCurrentPath(networkPath)) {
          this.currentSsid = parser.getAttributeValue(null, "ssid");
        } else if (isCurrentPath(failoverPath)) {
          //Try to read the ref-id.
          this.currentRefId = parser.getAttributeValue(null, "refid");
        }
        return true;

      case XmlPullParser.END_TAG:
        if (isCurrentPath(networkPath)) {
          //Reset the ssid name
          this.currentSsid = null;
        } else if (isCurrentPath(supportedServicePath)) {
          NetworkOwnerAdapter adapter = (NetworkOwnerAdapter) this.owner;
          if (InflightPolicyManager.getNetworkServices(adapter.owner).containsKey(this.currentSsid)) {
            // The name is appended to any existing list, so service names from repeated ssids
            // accumulate in document order.
            InflightPolicyManager.getNetworkServices(adapter.owner).get(this.currentSsid).add(this.currentText);
          } else {
            List<String> services = new LinkedList<>();
            services.add(this.currentText);
            InflightPolicyManager.getNetworkServices(adapter.owner).put(this.currentSsid, services);
          }
        } else if (isCurrentPath(failoverPath)) {
          //Create a failover object for the stored values.
          PolicyFailover failover = new PolicyFailover(this.currentText, this.currentRefId);

          NetworkOwnerAdapter adapter = (NetworkOwnerAdapter) this.owner;
          if (InflightPolicyManager.getFailovers(adapter.owner).containsKey(this.currentSsid)) {
            InflightPolicyManager.getFailovers(adapter.owner).get(this.currentSsid).add(failover);
          } else {
            List<PolicyFailover> failovers = new LinkedList<>();
            failovers.add(failover);
            InflightPolicyManager.getFailovers(adapter.owner).put(this.currentSsid, failovers);
          }

          //Reset the ref ID
          this.currentRefId = null;
        }
        return true;
    }
    return true;
  }

  // Receiver of the parsed networks; the parser expects a NetworkOwnerAdapter.
  public interface NetworkOwner {
  }
}
