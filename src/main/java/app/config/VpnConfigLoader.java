/*
 * Loads the VPN gateway policies through one GatewayListXmlHandler whose listener wraps this
 * loader, then makes sure the stored VPN location preference names a known gateway. The
 * constructor reads GlobalHotspotProtection and then HotspotProtection through the same parser.
 * The location check is skipped after the first file and runs once after the second.
 * findLocalizedConfigPath separately looks up a locale-suffixed variant of a config file.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.util.AppHelpers;

/**
 * The {@link VpnConfigLoader} class holds gateway locations and the default
 * location. It makes sure the VPN location stored in the preferences is one
 * of the known gateways.
 */
public class VpnConfigLoader {

    public Gateway defaultGateway;
    public List<Gateway> gateways = new ArrayList<Gateway>();
    /**
     * One parser serves every policy file, so handler state such as allowModify carries over from
     * the first file into the second.
     */
    public GatewayListXmlHandler gatewayParser = new GatewayListXmlHandler(new VpnConfig(this));
    public Config configManager;

    public Context context;

    /**
     * True only while the constructor loads the first policy, so loadConfig returns right after
     * parsing and the location check waits for the second file.
     */
    private boolean deferLocationCheck;

    /**
     * Loads the config xml data from the file.
     */
    public VpnConfigLoader(Context context, Config configManager) {
        this.configManager = configManager;
        this.context = context;
        // Both policies go through the same gatewayParser, GlobalHotspotProtection first. The
        // stored location is checked once both are loaded.
        deferLocationCheck = true;
        loadConfig(                                                    
                new Config.ConfigFileLocation[] { Config.ConfigFileLocation.AppProfile, Config.ConfigFileLocation.AppBundle_OmClientConfig },
                "GlobalHotspotProtection");
        deferLocationCheck = false;

        loadConfig(
                new Config.ConfigFileLocation[] { Config.ConfigFileLocation.AppProfile, Config.ConfigFileLocation.AppProfile_Custom },
                "HotspotProtection");
    }


    /**
     * Parses the policy file found in the given locations, if any, then reconciles the preferred
     * VPN location unless that check is deferred. A missing file or a parse failure still reaches
     * the check.
     */
    public final void loadConfig(Config.ConfigFileLocation locations[], String policy) {

        InputStream is = null;

        File file = configManager.findConfigFile(locations, new PolicyFileName(policy, "XML"));

        if (file != null && file.exists())
        {
            try {
                is = new FileInputStream(file);
                // Parse exceptions are logged here and not rethrown, so whatever the parser
                // delivered before the failure is kept.
                gatewayParser.readXML(is);
            } catch (Exception ex) {
                Logger2.error("OM.VpnConfig","Exception:",ex.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        Logger2.error("OM.VpnConfig","IOException:",ex.getMessage());
                    }
                }
            }
        }

        if (deferLocationCheck) {
            return;
        }

        UserPrefs prefs = UserPrefs.getInstance(context);
        Config config;

        // With no stored location, a first choice comes from the Config singleton's vpnConfig: its
        // default gateway's name, or else the name of its first gateway. This updates only the
        // in-memory field.
        if (StringUtils.isNullOrEmpty(prefs.vpnLocation))
        {
            config = Config.getInstance(UserPrefs.context);
            if (config.vpnConfig != null)
            {
                String defLocation = ((config.vpnConfig.defaultGateway != null) ? config.vpnConfig.defaultGateway.name : "");

                // If there is no default gateway in config, set the first
                // gateway as default
                if (StringUtils.isNullOrEmpty(defLocation) && config.vpnConfig.gateways.size() > 0)
                {
                    Gateway gw = config.vpnConfig.gateways.get(0);
                    if (gw != null)
                    {
                        defLocation = gw.name;
                    }
                }

                prefs.vpnLocation = defLocation;
            }
        }

        // The search is an exact, case-sensitive match against this loader's own gateways, so a
        // stored "Tokyo" does not match a gateway named "tokyo".
        boolean locationFound = false;
        if (!StringUtils.isNullOrEmpty(prefs.vpnLocation))
        {
            for (Gateway g : gateways)
            {
                if (g.name.equals(prefs.vpnLocation))
                {
                    locationFound = true;
                    break;
                }
            }
        }

        // If no location was set in the user preferences, or the preferred
        // location doesn't exist in the list of gateways, set the default
        // one.
        if (!locationFound)
        {
            // Falls back to this loader's default gateway name in lower case, or an empty string
            // when there is none, and saves it under vpn_location; commit writes synchronously.
            prefs.vpnLocation = ((defaultGateway != null) ? defaultGateway.name : "")
                    .toLowerCase(Locale.ENGLISH);

            SharedPreferences.Editor editor = UserPrefs.prefs.edit();
            editor.putString("vpn_location", prefs.vpnLocation);
            editor.commit();
        }
    }
    
    /**
     * Returns the path of a locale-specific variant of the given config file, or an empty string
     * when either argument is null or no file is found.
     */
    public final String findLocalizedConfigPath(String defaultConfigFilePath,
            String locale) {
        if (locale != null && defaultConfigFilePath != null) {
            Locale loc = Locale.getDefault();
            Config.ConfigFileLocation[] configFileLocation = new Config.ConfigFileLocation[] { Config.ConfigFileLocation.AppProfile, Config.ConfigFileLocation.AppProfile_Custom,
                    Config.ConfigFileLocation.AppBundle_OmClientConfig };
            // The suffix comes from the device default locale, so fr_FR becomes fr-FR. English and
            // Spanish are forced to en-US and es-ES whatever the country, so en_GB also gives
            // en-US.
            String localeToAppend = loc.toString().replace("_", "-");
            String language = Locale.getDefault().getLanguage();

            if (language.equals("en")) {
                localeToAppend = AppHelpers.wrapStringBuilder(language).append("-US").toString();
            } else if (language.equals("es")) {
                localeToAppend = AppHelpers.wrapStringBuilder(language).append("-ES").toString();
            }
            // For example, a base name of VpnConfig on a French (France) device gives
            // VpnConfig-fr-FR, which is looked up with the XML type in the profile, custom-profile
            // and bundle locations.
            String configFileName = AppHelpers.concatThreeStrings(
                    defaultConfigFilePath, "-", localeToAppend);
            File file = configManager.findConfigFile(configFileLocation,
                    new PolicyFileName(configFileName, "XML"));
            if (file != null) {
                Logger2.info("OM.VpnConfig", file.toString(), "found");
                return file.toString();
            }
        }
        return "";
    }
}
