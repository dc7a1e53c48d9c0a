/*
 * Loads the inflight policy. It reads priority entries from two configuration locations, picks the
 * location with the highest priority, and parses the global policy file found there twice. The
 * first pass uses NetworkParser to fill networkServices and failovers, and the second uses
 * AuthServicesParser to fill authServices. getAuthServices then joins the two maps, turning an
 * SSID into copies of the auth policies its network lists. The static getters hand the live maps
 * to the parsers and the priority callback, which write into them directly.
 */
package inflight.policy;

import android.content.Context;

import app.config.Config;
import app.config.Config.ConfigFileLocation;
import app.config.PolicyFileName;
import app.config.StoreInfoParser;
import app.device.state.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InflightPolicyManager {

  public static final PolicyFileName globalPolicyFile = new PolicyFileName("GlobalCMPolicy", "XML");
  /**
   * Maps an SSID to the service names listed for that network, in document order.
   */
  public final HashMap<String, List<String> > networkServices = new LinkedHashMap<>();
  public final HashMap<String, List<PolicyFailover> > failovers = new LinkedHashMap<>();
  /**
   * Maps an authMethod to its parsed policy; getAuthServices looks up the names from
   * networkServices here.
   */
  public final HashMap<String, AuthServicePolicy> authServices = new LinkedHashMap<>();
  //For all the configuration files the app has, this figures out which one it
  //needs to load.
  public Map<Integer, ConfigFileLocation> priorityConfigs = new LinkedHashMap<>();

  public void initialize(Context applicationContext) {
    this.networkServices.clear();
    this.authServices.clear();
    // AppBundle_OmClientConfig is loaded second, so when both locations report the same priority,
    // its put replaces AppProfile under that key.
    loadConfig(ConfigFileLocation.AppProfile, applicationContext);
    loadConfig(ConfigFileLocation.AppBundle_OmClientConfig, applicationContext);

    // Collections.max throws NoSuchElementException when neither location recorded a nonzero
    // priority, so an empty map loads no policy.
    if (this.priorityConfigs.isEmpty()) {
      return;
    }
    // With priority 2 from AppProfile and 5 from AppBundle_OmClientConfig, the ascending
    // comparator makes max return 5, which selects the bundle location.
    int maxPriority = Collections.max(this.priorityConfigs.keySet(), new IntegerAscendingComparator(this));

    //Get the config location corresponding to the highest priority number.
    ConfigFileLocation highestPriorityLoc = this.priorityConfigs.get(maxPriority);

    if (highestPriorityLoc != null) {
      //Now load the desired global policy file.
      File file = Config.getInstance(applicationContext).findConfigFile(new ConfigFileLocation[]{highestPriorityLoc}, globalPolicyFile);
      if (file != null && file.exists()) {
        FileInputStream inputStream = null;
        try {
          inputStream = new FileInputStream(file);
          NetworkParser parser = new NetworkParser(new NetworkOwnerAdapter(this));
          parser.readXML(inputStream);
        } catch (FileNotFoundException pE) {
          Logger2.error("SMC.InflightPolicy", pE.getMessage());
        } catch (Exception pE) {
          Logger2.error("SMC.InflightPolicy", pE.getMessage());
        } finally {
          closeStream(inputStream);
        }

        // A new stream is opened because the first was closed in its finally block. Each parse has
        // its own try, so a failure in the network pass does not skip the auth services pass.
        try {
          inputStream = new FileInputStream(file);
          AuthServicesParser parser = new AuthServicesParser(new ServiceOwnerAdapter(this));
          parser.readXML(inputStream);
        } catch (Exception pE) {
          Logger2.error("SMC.InflightPolicy", pE.getMessage());
        } finally {
          closeStream(inputStream);
        }
      }
    }
  }

  public final void loadConfig(ConfigFileLocation pLocation, Context applicationContext) {
    //Load the file at the given location and assign its location to the map with priority
    File file = Config.getInstance(applicationContext).findConfigFile(new ConfigFileLocation[]{pLocation}, globalPolicyFile);
    if (file != null && file.exists()) {
      FileInputStream inputStream = null;
      try {
        inputStream = new FileInputStream(file);

        StoreInfoParser parser = new StoreInfoParser(new PolicyEntryCallback(this, pLocation), PolicyFileName.combine(globalPolicyFile.baseName, globalPolicyFile.extension));

        parser.readXML(inputStream);
      } catch (Exception pE) {
        Logger2.error("SMC.InflightPolicy", "Exception:" , pE.getMessage());
      } finally {
        closeStream(inputStream);
      }
    }
  }

  /**
   * Accepts null so that a stream which failed to open can be passed; an error on close is logged,
   * not thrown.
   */
  public final void closeStream(FileInputStream pInStream) {
    if (pInStream != null) {
      try {
        pInStream.close();
      } catch (IOException pE) {
        Logger2.error("SMC.InflightPolicy", "IOException:" , pE.getMessage());
      }
    }
  }

  public List<AuthServicePolicy> getAuthServices(String pSsid) {
    List<AuthServicePolicy> authServicePolicies = new LinkedList<>();

    List<String> serviceMethods = this.networkServices.get(pSsid);

    // An SSID with no listed services gives an empty list. Otherwise every listed name must have
    // an entry in authServices, because that entry is cloned directly. The result follows the
    // listed order.
    if (serviceMethods != null && serviceMethods.size() > 0) {
      for (String service : serviceMethods) {
        authServicePolicies.add(this.authServices.get(service).clone());
      }
    }
    return authServicePolicies;
  }

  public static HashMap<String, List<String> > getNetworkServices(InflightPolicyManager manager) {
    return manager.networkServices;
  }

  public static Map<Integer, ConfigFileLocation> getPriorityConfigs(InflightPolicyManager manager) {
    return manager.priorityConfigs;
  }

  public static HashMap<String, List<PolicyFailover> > getFailovers(InflightPolicyManager manager) {
    return manager.failovers;
  }

  public static HashMap<String, AuthServicePolicy> getAuthServiceMap(InflightPolicyManager manager) {
    return manager.authServices;
  }
}
