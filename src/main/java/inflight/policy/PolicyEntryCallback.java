/*
 * Receives each entry that StoreInfoParser reports and records its priority against the config
 * location this callback was built for.
 */
package inflight.policy;

import app.config.Config.ConfigFileLocation;
import app.config.StoreInfoParser;
import app.device.state.NumberParser;

public class PolicyEntryCallback implements StoreInfoParser.StoreInfoListener {
  public final ConfigFileLocation configSource;
  public final InflightPolicyManager owner;

  public PolicyEntryCallback(InflightPolicyManager pOwner, ConfigFileLocation pPreference) {
    owner = pOwner;
    configSource = pPreference;
  }

  @Override
  public void addStoreInfo(String pFile, String pMacAddress, String pCarrierID, String pPriority) {
    int priority = NumberParser.getInteger(pPriority);

    // A zero priority is not recorded. An equal priority from another callback replaces the
    // location stored earlier.
    if (priority != 0) {
      InflightPolicyManager.getPriorityConfigs(owner).put(priority, configSource);
    }
  }
}
