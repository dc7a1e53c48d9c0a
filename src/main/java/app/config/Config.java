/*
 * Loads an installed profile's configuration files from the app's private storage into parser
 * objects and answers questions that combine them, such as server URLs, directory records and
 * auto-connect rules. Two static instances exist: instance reads the "Profile" directory and
 * updateInstance reads the "Profile_update" directory, and swapInstances promotes the staged
 * update into place. loadConfig drives loading in a fixed order. initConfigs first creates the
 * core parsers and reads the profile, directory, SQM, account, connection and feature files, then
 * the localized, threshold, contact, filter, policy, UI and SSL files follow, and the directory
 * list, pre-auth, auth records and VPN come last. Files are located by findConfigFile, which turns
 * each search location into a directory through makeConfigPath and returns the first match. A
 * locale-change listener registered by each constructor reloads the locale-dependent parts.
 */
package app.config;

import android.content.Context;

import app.device.state.AmIOnEntry;
import app.device.state.AppConstants;
import app.device.state.CopyableFile;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.wifi.db.WifiNetworkHelper;
import app.events.EventCenter;
import app.handlers.DeviceEventHandler;
import app.receiver.EventListener;
import app.resources2.BoolResIds;
import app.resources2.IntResIds;
import app.resources2.StringResIds;
import app.sqm2.ClientUtil;
import app.util.AppHelpers;
import app.wlan.types.IpAssignment;
import auth.AuthRecordBuilder;
import connection.policy.CMPolicyManager;
import connection.policy.SslErrorPolicyParser;
import connection.policy.WifiSessionLimiter;
import fhis.cache.Fhis2DbHelper;
import fhis.cache.FhisDbHelper;
import wifi.network.WiFiNetwork;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMLocaleEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads and holds the configuration files of the installed profile.
 */
public class Config {
    private static final String TAG = "OM.Config";

    /**
     * Both references stay null until first requested and are set back to null by uninitialize;
     * swapInstances moves the update object into this slot.
     */
    public static Config instance; //instance backed by the current profile
    public static Config updateInstance; //instance backed by the profile update

    /**
     * When true, isAutoConnect returns false before it looks at any preference or provisioning
     * state.
     */
    public boolean autoConnectDisabled;//Auto connect will be disabled

    /**
     * Replaced with an empty list at the start of each loadConfig, then filled either by
     * loadDirectoryXmlList or from WifiNetworkHelper; getUpdateUrl turns each entry into a
     * phonebookid parameter.
     */
    public ArrayList<NetworkDirectoryParser> directoryXmlList;
    //directory files read from the profile

    public static File profileDir;
    /**
     * Always ends with "/" so that file names and folder names can be appended directly, as
     * makeConfigPath and loadDirectoryXmlList do.
     */
    public String profileDirPath;
    /**
     * Static and kept across uninitialize, so a later getUpdateInstance reuses the directory
     * resolved the first time.
     */
    public static File updateDir;

    /**
     * Set to false at the start of loadConfig and to true only after the last loading step;
     * toString prints a short marker while it is false.
     */
    public boolean valid; //for making sure configs have been loaded entirely

    public ProfileBuilder settings;
    public EngineConfigParser directoriesConfig;
    public ProfileParser profileConfig;
    public AccountsXmlParser accountsConfig;
    public ServerConfigParser serverConfig;
    public ConnectionsProfileParser connectionsProfiler;
    public FeaturesConfigParser featuresConfig;
    /**
     * Static and shared by the current and update instances; it holds the records for the four
     * reserved directory IDs and is filled lazily by getDirectoryRecord or eagerly by
     * swapInstances.
     */
    public static HashMap<String, AuthCredential> directoryRecords = new HashMap<String,
            AuthCredential>();
    public CmPolicyParser2 connectionConfig;
    public ResourceXmlParser localizedResources;
    public PreAuthParser preAuthConfig;
    public SslErrorPolicyParser profilerConfig;
    /**
     * Assigned only when getInstance creates the instance; getUpdateInstance and loadConfig read
     * it, so getInstance must have run before either.
     */
    public static Context appContext;
    public SignalThresholdParser serviceConfig;
    public SqmFilterParser sqmFilters;
    public UiConfigParser appConfig;
    public ServiceInterfaceParser sqmConfig;
    public VpnConfigLoader vpnConfig;
    public ContactInfoParser contactInfoConfig;
    public ActivationConfig activationConfig = new ActivationConfig();

    /**
     * Cache flag for getFHISDirectory; loadConfig clears both this and fhisDirectory so that the
     * lookup is redone against the newly loaded directory list.
     */
    public boolean fhisLoaded;
    public AuthCredential fhisDirectory;

    /**
     * Filled from the string array resource on the first isBetaCustomer call and reused on every
     * later call.
     */
    public String[] betaCustomers = null;

    /**
     * Every Config, current or update, subscribes its own listener, so a locale event reloads
     * localized data in each instance that has been built.
     */
    public Config()
    {
        EventCenter.getInstance().subscribe(OMLocaleEvent.class, new LocaleChangeListener());
    }

    /**
     * Creates the instance on the first call, remembering the given context,
     * and loads the configuration from the profile directory.
     *
     * @param context
     * @return
     */
    synchronized public static Config getInstance(Context context) {
        // The context, the directory and the load are only used on the first call; later calls
        // ignore the argument and return the cached object, even if its loadConfig left valid
        // false.
        if(instance == null) {
            appContext = context;
            instance = new Config();
            // profileDir is static and survives uninitialize, so a re-created instance reuses the
            // directory resolved the first time.
            if (profileDir == null) {
                profileDir = context.getDir("Profile",
                        Context.MODE_PRIVATE);
            }
            instance.profileDirPath = profileDir.toString() + "/";
            // Builds the directory list without extracting any zip; extraction only happens when
            // loadConfig is called with validateDirectories true.
            instance.loadConfig(true, false);
        }
        return instance;
    }

    /**
     * Builds the instance for the staged profile in the "Profile_update" directory the same way
     * getInstance builds the current one. It does not assign appContext, which loadConfig reads,
     * so getInstance has to run before it.
     */
    synchronized public static Config getUpdateInstance(Context context) {
        if(updateInstance == null) {
            updateInstance = new Config();
            if (updateDir == null) {
                updateDir = context.getDir("Profile_update",
                        Context.MODE_PRIVATE);
            }
            updateInstance.profileDirPath = updateDir.toString() + "/";
            updateInstance.loadConfig(true, false);
            Logger2.info(TAG, "PATH: " + updateDir.toString());
        }
        return updateInstance;
    }

    /**
     * Acts on the current instance only and expects it to exist already.
     */
    synchronized public static void clearDirectories(){
        instance.directoriesConfig.clearDirectories();
    }

    /**
     * Replaces the current instance's directory parser with a fresh one and rereads the directory
     * config file. Failures are logged and leave the fresh, possibly partly filled parser in
     * place; directoryXmlList is not rebuilt here.
     */
    synchronized public static void loadDirectories(){

        try{
            instance.directoriesConfig = new EngineConfigParser();
            instance.loadDirectoryConfig();
        }catch(Exception ex){
            Logger2.error(TAG, ex.getMessage());
        }

    }

    /**
     * Promotes the staged update to the current instance. Its profileDirPath is pointed back at
     * the "Profile" directory, the old directory is deleted, the update directory is renamed onto
     * that path, and updateInstance is cleared. Any exception is logged and skips the remaining
     * steps, so the swap can stop part way.
     */
    synchronized public static void swapInstances(Context context) {
        Logger2.info(TAG, "Swapping instances");
        try {
            instance = updateInstance;
            // Points later file lookups by this object at the directory that the update files are
            // renamed into below.
            instance.profileDirPath = profileDir.toString() + "/";
            File updateDirectory = context.getDir("Profile_update",
                    context.MODE_PRIVATE);
            File currentDirectory = new CopyableFile(context.getDir("Profile",
                    context.MODE_PRIVATE).toString());
            currentDirectory.delete();
            updateDirectory.renameTo((CopyableFile)currentDirectory);
            updateInstance = null;
            // Refills the shared reserved records and rereads the optional ServerConfig override
            // from the new location, because the update instance read it from the update
            // directory.
            addDefaultDirectories();
            instance.loadServerConfig(context);
        } catch(Exception ex)
        {
            Logger2.error(TAG, "Exception: " + ex.getMessage());
        }
    }

    /**
     * Only the two instance references are cleared; the static directories, appContext and
     * directoryRecords stay, and the next getInstance reloads everything from disk.
     */
    public static synchronized void uninitialize() {
        instance = null;
        updateInstance = null;
    }

    /**
     * The parsers created here are replaced on every call, so a reload fills new objects and does
     * not merge into data from an earlier load.
     */
    public void loadConfig(boolean buildDirectoryList, boolean validateDirectories) {
        Logger2.debug(TAG, "loadConfig: " + Arrays.toString(Thread.currentThread().getStackTrace()));
        // valid stays false if any later step throws or the directory list fails; the FHIS cache
        // is reset so it is looked up again after this load.
        valid = false;
        fhisDirectory = null;
        fhisLoaded = false;
        appConfig = new UiConfigParser();
        connectionConfig = new CmPolicyParser2(appContext);
        directoryXmlList = new ArrayList<NetworkDirectoryParser>();
        preAuthConfig = new PreAuthParser();
        profilerConfig = new SslErrorPolicyParser();
        try {
            // initConfigs must run first: it creates settings, accountsConfig and
            // directoriesConfig, and loadLocalizeResource reads accountsConfig.resourceFile that
            // loadAccounts sets.
            initConfigs();
            loadLocalizeResource();
            loadSignalThresholdConfig();
            loadContactInformation();
            loadSqmFilters();
            loadFeatureConfig();
            loadAppConfig();
            loadProfilerConfig();
            if (buildDirectoryList) {
                boolean directoriesLoaded;
                try {
                    // An empty directory list counts as success without reading any file.
                    // Otherwise every listed directory file must load; a failure returns early
                    // with valid still false and skips the pre-auth, auth record and VPN steps.
                    directoriesLoaded = directoriesConfig.getDirectoryList().size() == 0
                            ? true : loadDirectoryXmlList(validateDirectories);
                } catch (Exception ex) {
                    Logger2.error(TAG, "Exception:", ex.getMessage());
                    directoriesLoaded = false;
                }
                if (!directoriesLoaded) {
                    return;
                }
            } else {
                // Without building, the list is copied from WifiNetworkHelper's stored directory
                // list instead of being read from the profile folder.
                directoryXmlList.addAll(WifiNetworkHelper.getInstance(appContext).getDirectoryXmlList());
            }
            loadPreAuthConfig();
            AuthRecordBuilder.init(profileDirPath);
            loadVpnConfig();
            valid = true;
        } catch (Exception ex) {
            Logger2.error(TAG, "failed to load XML configuration files: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns the URL that loadSqmUrls copied into settings.
     */
    public String getSqmClientUrl() {
        return settings.sqmClientUrl;
    }

    public boolean isTestProfile() {
        return profileConfig.testProfile;
    }

    public String getPlatform() {
        return profileConfig.platform;
    }

    /**
     * Prefers the ID read from the profile file by loadProfileConfig and falls back to the server
     * config default when the file gave none.
     */
    public String getProfileID() {
        String profileId = settings.profileId;
        return (profileId == null) ? settings.serverConfig.getDefaultProfileID() : profileId;
    }

    /**
     * The accountId from the profile file, copied into settings.companyId, takes precedence over
     * the server default in the same way.
     */
    public String getCompanyID() {
        String companyId = settings.companyId;
        return (companyId == null) ? settings.serverConfig.getDefaultCompanyID() : companyId;
    }

    /**
     * Compares the profile's accountId with each resource entry by exact, case-sensitive equality;
     * a null or empty accountId is never a beta customer.
     */
    public boolean isBetaCustomer() {
        String companyId = profileConfig.accountId;
        if (betaCustomers == null) {
            betaCustomers = appContext.getResources().getStringArray(IntResIds.beta_customer);
        }
        if (!StringUtils.isNullOrEmpty(companyId) && betaCustomers != null) {
            for (String betaCustomer : betaCustomers) {
                if (betaCustomer.equals(companyId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the directory whose password value contains one of the FHIS server strings from
     * resources. Because neither loop breaks, the last matching directory wins. The result, null
     * included, is cached until loadConfig clears fhisLoaded.
     */
    synchronized public AuthCredential getFHISDirectory() {
        if (fhisLoaded) {
            return fhisDirectory;
        }
        fhisDirectory = null;
        String[] fhisServers = appContext.getResources().getStringArray(IntResIds.fhis_directories);
        for (AuthCredential dirInfo : directoriesConfig.getDirectoryList()) {
            for (String fhisServer : fhisServers) {
                if (dirInfo.password.contains(fhisServer)) {
                    fhisDirectory = dirInfo;
                }
            }
        }

        if (fhisDirectory == null) {
            Logger2.error(TAG, "FHIS directory not present. Will not read FHIS2 DB");
        }
        fhisLoaded = true;
        return fhisDirectory;
    }

    /**
     * Unlike the other URL getters, the custom activation server is only considered when the
     * profile URL is non-empty. String.replace substitutes every occurrence of the placeholder:
     * with URL "{A}/reg" and placeholder "{A}", an override server S gives "S/reg".
     */
    public String getDSRegistrationUrl()
    {
        String profileUrl = settings.profileUrls.dsRegistrationUrl;
        String activationServer = settings.serverConfig.activationServer;
        if (!StringUtils.isNullOrEmpty(profileUrl))
        {
            ServerConfigParser customServers = settings.overrideConfig;
            if (customServers != null && !StringUtils.isNullOrEmpty(customServers.activationServer)) {
                activationServer = customServers.activationServer;
            }
        }
        return profileUrl.replace(settings.activationPlaceholder, activationServer);
    }

    /**
     * Uses the activation server from a custom ServerConfig when it is present and non-empty,
     * otherwise the profile's own server; the getters below follow the same pattern with their own
     * server field and placeholder.
     */
    public String getSdkActivationServerURL()
    {
        String profileUrl = settings.profileUrls.sdkActivationServerUrl;
        String activationServer = settings.serverConfig.activationServer;
        ServerConfigParser customServers = settings.overrideConfig;
        String server = customServers != null && !StringUtils.isNullOrEmpty(customServers.activationServer)
                ? customServers.activationServer : activationServer;
        return profileUrl.replace(settings.activationPlaceholder, server);
    }

    public String getACAMigrationURL()
    {
        String profileUrl = settings.profileUrls.acaMigrationUrl;
        String activationServer = settings.serverConfig.activationServer;
        ServerConfigParser customServers = settings.overrideConfig;
        String server = customServers != null && !StringUtils.isNullOrEmpty(customServers.activationServer)
                ? customServers.activationServer : activationServer;
        return profileUrl.replace(settings.activationPlaceholder, server);
    }

    public String getDialerIdUrl()
    {
        String profileUrl = settings.profileUrls.dialerIdUrl;
        String activationServer = settings.serverConfig.activationServer;
        ServerConfigParser customServers = settings.overrideConfig;
        String server = customServers != null && !StringUtils.isNullOrEmpty(customServers.activationServer)
                ? customServers.activationServer : activationServer;
        return profileUrl.replace(settings.activationPlaceholder, server);
    }

    /**
     * Same substitution, using the Kronos server fields and the Kronos placeholder.
     */
    public String getKronosRestAPQueryApi()
    {
        String profileUrl = settings.profileUrls.kronosRestApQueryApi;
        String restServer = settings.serverConfig.kronosServer;
        ServerConfigParser customServers = settings.overrideConfig;
        String server = customServers != null && !StringUtils.isNullOrEmpty(customServers.kronosServer)
                ? customServers.kronosServer : restServer;
        return profileUrl.replace(settings.kronosPlaceholder, server);
    }

    /**
     * The start and stop URLs share the OAA server choice, so an override moves both together.
     */
    public String getOaaAuthRequestURL()
    {
        String profileUrl = settings.profileUrls.oaAuthServiceStartUrl;
        String oaaServer = settings.serverConfig.oaaServer;
        ServerConfigParser customServers = settings.overrideConfig;
        String server = customServers != null && !StringUtils.isNullOrEmpty(customServers.oaaServer)
                ? customServers.oaaServer : oaaServer;
        return profileUrl.replace(settings.oaaPlaceholder, server);
    }

    public String getOaaSessionStopURL()
    {
        String profileUrl = settings.profileUrls.oaAuthServiceStopUrl;
        String oaaServer = settings.serverConfig.oaaServer;
        ServerConfigParser customServers = settings.overrideConfig;
        String server = customServers != null && !StringUtils.isNullOrEmpty(customServers.oaaServer)
                ? customServers.oaaServer : oaaServer;
        return profileUrl.replace(settings.oaaPlaceholder, server);
    }

    /**
     * No placeholder is involved here; the override's DNS suffix simply replaces the profile's
     * when it is non-empty.
     */
    public String getKronosDnsHostNameSuffix()
    {
        String hostNameSuffix = settings.serverConfig.kronosDnsServer;
        ServerConfigParser customServers = settings.overrideConfig;
        return customServers != null && !StringUtils.isNullOrEmpty(customServers.kronosDnsServer)
                ? customServers.kronosDnsServer : hostNameSuffix;
    }

    /**
     * A directory's own non-empty realm overrides the account-wide authFormat; an unknown dirId or
     * an empty realm falls back to accountsConfig.
     */
    public String getAuthFormat(String dirId) {
        AuthCredential dirInfo = directoriesConfig.getDirInfo(dirId);
        if (dirInfo != null) {
            String authFormat = dirInfo.realm;
            if (authFormat != null && authFormat.length() > 0) {
                return dirInfo.realm;
            }
        }
        return accountsConfig.authFormat;
    }

    /**
     * Returns the directory record for the given dirID. The reserved IDs
     * are served from the default records, all others from the directory config.
     *
     * @param dirId
     * @return
     */
    public AuthCredential getDirectoryRecord(String dirId) {
        // Null or empty IDs skip the reserved check and go straight to the directory config.
        if (!StringUtils.isNullOrEmpty(dirId)) {
            switch (dirId) {
                case "-108":
                case "-109":
                case "-111":
                case "-112":
                    // addDefaultDirectories adds all four reserved keys at once, so after the
                    // first lazy fill each reserved ID resolves from the shared map.
                    if (directoryRecords.size() == 0) {
                        addDefaultDirectories();
                    }
                    return directoryRecords.get(dirId);
                default:
                    break;
            }
        }

        return directoriesConfig.getDirInfo(dirId);
    }

    /**
     * Creates the default directory records for the reserved directory IDs.
     */
    public static void addDefaultDirectories() {

        // Each reserved record uses the same icon name, empty strings and DIR_AC_ENABLED, so the
        // reserved IDs pass isAutoConnectEnabledinDir. Calling this again replaces the entries
        // with new, equal objects.
        AuthCredential cred = new AuthCredential("-108", "", "", "", "themis_unknown_icon", true, "",
                false, EngineConfigParser.AutoConnectMode.DIR_AC_ENABLED);
        directoryRecords.put("-108", cred);

        cred = new AuthCredential("-109", "", "", "", "themis_unknown_icon", true, "",
                false, EngineConfigParser.AutoConnectMode.DIR_AC_ENABLED);
        directoryRecords.put("-109", cred);

        cred = new AuthCredential("-111", "", "", "", "themis_unknown_icon", true, "",
                false,
                EngineConfigParser.AutoConnectMode.DIR_AC_ENABLED);
        directoryRecords.put("-111", cred);

        cred = new AuthCredential("-112", "", "", "", "themis_unknown_icon", true, "",
                false, EngineConfigParser.AutoConnectMode.DIR_AC_ENABLED);
        directoryRecords.put("-112", cred);

    }

    /**
     * @return the AmIOn url from the resources
     */
    public String getAmIOnUrl() {
        // Reads the resource through ClientUtil's context rather than Config.appContext.
        return ClientUtil.appContext.getResources().getString(StringResIds.am_i_on_url);
    }

    /**
     * get the profile version
     *
     * @return the version string of the profile
     */
    public String getProfileVersion() {
        return profileConfig.version;
    }

    /**
     * Returns the AmIOn entries of the directory config, or a default entry
     * when none are configured.
     *
     * @return the AmIOn entries
     */
    public ArrayList<AmIOnEntry> getAmIOnList() {
        // When the directory config's list exists but is empty, the default entry is added to that
        // same list object, so later calls see it as configured; when the list is null a new
        // one-entry list is built on every call and not stored.
        ArrayList<AmIOnEntry> msgList = directoriesConfig.authUrlEntries;
        if (msgList == null || msgList.size() == 0) {
            if (msgList == null) {
                msgList = new ArrayList<AmIOnEntry>();
            }
            AmIOnEntry amionEntry = buildAmIOnEntry();
            msgList.add(amionEntry);
            return msgList;
        }
        return msgList;

    }

    /**
     * Builds the default AmIOn entry from the resource url.
     *
     * @return the default AmIOn entry
     */
    public final AmIOnEntry buildAmIOnEntry() {
        String defaultUrl = ClientUtil.appContext.getResources().getString(StringResIds.am_i_on_url);
        String responseStr = ClientUtil.getResponseSubString();
        return new AmIOnEntry(defaultUrl, responseStr, AppConstants.appName);
    }

    /**
     * Checks whether the directory is allowed to auto connect. Returns false
     * when there is no record of the directory.
     *
     * @param dirName
     * @return true if autoconnect is set for this dir
     */
    public boolean isAutoConnectEnabledinDir(String dirName) {
        // Looks the record up through the shared current instance, not through this object, so on
        // the update instance it still consults the current profile's directories.
        AuthCredential cred = Config.getInstance(appContext).getDirectoryRecord(dirName);
        if (cred != null) {
            return cred.credentialType.equals(EngineConfigParser.AutoConnectMode
                    .DIR_AC_ENABLED);
        }
        return false;
    }


    /**
     * Copies profileId and accountId into settings, where getProfileID and getCompanyID read them;
     * a missing file is only logged and leaves them unset, while read errors propagate to
     * initConfigs.
     */
    public final void loadProfileConfig() throws IOException, XmlPullParserException {
        InputStream in = null;

        try {
            File file = findConfigFile(
                    new ConfigFileLocation[] {ConfigFileLocation.AppProfile},
                    ProfileParser.profileTag);
            if (file != null) {
                in = new FileInputStream(file);
                profileConfig.readXML(in);

                settings.profileId = profileConfig.profileId;
                settings.companyId = profileConfig.accountId;
            } else {
                Logger2.error(TAG, "File not found, fileName = " + ProfileParser.profileTag);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(in);
        }
    }

    /**
     * Reads into whatever parser directoriesConfig currently holds, so callers create a fresh
     * EngineConfigParser first, as initConfigs and loadDirectories do; read errors propagate.
     */
    public final void loadDirectoryConfig() throws IOException, XmlPullParserException {
        InputStream in = null;

        try {
            File file = findConfigFile(
                    new ConfigFileLocation[] {ConfigFileLocation.AppProfile},
                    EngineConfigParser.ENGINE_CONFIG_PATH);
            if (file != null) {
                in = new FileInputStream(file);
                directoriesConfig.readXML(in);
            } else {
                Logger2.error(TAG, "File not found, fileName = " + EngineConfigParser.ENGINE_CONFIG_PATH);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(in);
        }
    }

    /**
     * Parses into a new object first; read errors are logged and leave that object at its
     * defaults.
     */
    public final void loadAccounts() {
        InputStream in = null;
        AccountsXmlParser parsedAccounts = new AccountsXmlParser();
        try {
            File file = findConfigFile(
                    new ConfigFileLocation[] {ConfigFileLocation.AppProfile},
                    AccountsXmlParser.configSource);
            if (file != null) {
                in = new FileInputStream(file);
                parsedAccounts.readXML(in);
            } else {
                Logger2.error(TAG, "File not found, fileName = " +
                        AccountsXmlParser.configSource);
            }
        } catch (Exception ex) {
            Logger2.error(TAG, ex.getMessage());
        } finally {
            close(in);
        }
        // For auto-assigned credentials the existing accountsConfig object is kept and only the
        // fields below are overwritten from the file; otherwise the parsed object replaces it
        // whole.
        if (UserPrefs.getInstance(appContext).isAutoAssignedCredentials()) {
            Logger2.info(TAG, "AutoAssigned credentials, skipping reading of accounts xml");
            UserPrefs prefs = UserPrefs.getInstance(appContext);
            String prefix = parsedAccounts.prefix;
            boolean prefixAvailable = !StringUtils.isNullOrEmpty(prefix);
            boolean domainAvailable = !StringUtils.isNullOrEmpty(prefs.getStoredDomain().trim());
            // ACA is reported as enabled only when the stored credential type is ACA_MIGRATED and
            // the file enables it.
            boolean isACAEnabled = UserPrefs.getInstance(appContext).getCredType() == IpAssignment.ACA_MIGRATED ?
                    parsedAccounts.acaEnabled:false;
            boolean isValidated = parsedAccounts.preAuthValid;
            String authFormat = parsedAccounts.authFormat;
            String resourceFile = parsedAccounts.resourceFile;
            // Keep the current accounts and only take over these values
            accountsConfig.domainConfigured = domainAvailable;
            accountsConfig.prefix = prefix;
            accountsConfig.hasPrefix = prefixAvailable;
            accountsConfig.acaEnabled = isACAEnabled;
            accountsConfig.preAuthValid = isValidated;
            accountsConfig.authFormat = authFormat;
            accountsConfig.resourceFile = resourceFile;
        } else {
            accountsConfig = parsedAccounts;
        }

    }

    /**
     * Resets accountsConfig first, so in the auto-assigned branch of loadAccounts the copied
     * fields land on a blank object rather than on earlier values.
     */
    public void createAccounts() {
        try {
            accountsConfig = new AccountsXmlParser();
            loadAccounts();
        } catch (Exception ex) {
            Logger2.error(TAG, "createAccounts: exception while creating accounts", ex.getMessage());
        }
    }

    /**
     * Prefers the features file from the Custom folder and otherwise reads the bundled
     * features.json asset; any failure is logged as a warning and featuresConfig keeps whatever it
     * already held.
     */
    public final void loadFeatures() {
        InputStream in = null;
        try {
            File file = findConfigFile(
                    new ConfigFileLocation[] {ConfigFileLocation.AppProfile_Custom},
                    FeaturesConfigParser.FEATURES_PATH);
            if (file != null) {
                in = new FileInputStream(file);
                featuresConfig.parseFeatures(in);
            } else {
                Logger2.info(TAG, "File not found in Custom Attachment = " +
                        FeaturesConfigParser.FEATURES_PATH);
                in = appContext.getResources().getAssets().open("features.json", 0);
                if (in != null) {
                    featuresConfig.parseFeatures(in);
                }
            }
        } catch (Exception e) {
            Logger2.warn(TAG, String.format("%s not found", FeaturesConfigParser.FEATURES_PATH));
        } finally {
            close(in);
        }
    }
    /**
     * A missing or unreadable filter file sets records to null rather than to an empty collection,
     * so readers of sqmFilters.records must handle null.
     */
    public final void loadSqmFilters() {
        InputStream in = null;
        sqmFilters = new SqmFilterParser();
        try {
            File file = findConfigFile(
                    new ConfigFileLocation[] {ConfigFileLocation.AppProfile_Custom},
                    SqmFilterParser.sqmFiltersDescriptor);
            if (file != null) {
                in = new FileInputStream(file);
                sqmFilters.readXML(in);
            } else {
                Logger2.info(TAG, "File not found, fileName = " +
                        SqmFilterParser.sqmFiltersDescriptor);
                sqmFilters.records = null;
            }
        } catch (Exception e) {
            Logger2.error(TAG, "failed to load XML SQMFilters " + e.getMessage());
            sqmFilters.records = null;
        } finally {
            close(in);
        }
    }

    /**
     * A missing SSL error policy file empties sslErrors; a read failure is only logged as a
     * warning.
     */
    public final void loadProfilerConfig() {
        InputStream in = null;
        try {
            File file = findConfigFile(
                    new ConfigFileLocation[] {ConfigFileLocation.AppProfile_Custom},
                    SslErrorPolicyParser.configFile);
            if (file != null) {
                in = new FileInputStream(file);
                profilerConfig.readXML(in);
            } else {
                Logger2.info(TAG, "File not found, fileName = " +
                        SslErrorPolicyParser.configFile);
                profilerConfig.sslErrors.clear();
            }
        } catch (Exception e) {
            Logger2.warn(TAG, String.format("%s not included in profile",
                    SslErrorPolicyParser.configFile));
        } finally {
            close(in);
        }
    }

    /**
     * Reads the connection policy file into connectionConfig. Without the file, per-network rules
     * are cleared and the session limiter is switched off with its warning timeout disabled.
     */
    public final void loadFeatureConfig() {
        InputStream in = null;
        try {

            File file = findConfigFile(
                    new ConfigFileLocation[] {ConfigFileLocation.AppProfile},
                    CmPolicyParser2.cmPolicyTag);
            if(file != null) {
                in = new FileInputStream(file);
                connectionConfig.readXML(in);
            } else {
                Logger2.info(TAG, "File not found, fileName = " +
                        CmPolicyParser2.cmPolicyTag);
                if (connectionConfig.rulesByNetwork != null) {
                    connectionConfig.rulesByNetwork.clear();
                }
                WifiSessionLimiter sessionLimiter = connectionConfig.settings;
                sessionLimiter.enabled = false;
                sessionLimiter.setWarntimeout(false);
            }
        } catch (Exception e) {
            Logger2.warn(TAG, String.format("%s not included in profile",
                    CmPolicyParser2.cmPolicyTag));
        } finally {
            close(in);
        }
    }

    /**
     * Takes the first file found in the order Custom folder, profile folder, bundled
     * omclientconfig folder; errors are logged and leave the parser with whatever it read so far.
     */
    public final void loadConnectionsProfiler() {
        InputStream is = null;
        try {
            File file = findConfigFile(
                          new ConfigFileLocation[] {ConfigFileLocation.AppProfile_Custom,
                                                    ConfigFileLocation.AppProfile,
                                                    ConfigFileLocation.AppBundle_OmClientConfig},
                          ConnectionsProfileParser.tag);
            if(file != null) {
                Logger2.info(TAG, "Loading from path = " + file.getPath());
                is = new FileInputStream(file);
                connectionsProfiler.readXML(is);
            } else {
                Logger2.info(TAG, "File not found, fileName = " +
                        ConnectionsProfileParser.tag);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "failed to load connections profiler: ", e.getMessage());
        } finally {
            close(is);
        }
    }

    /**
     * Creates a fresh parser on each call, so a missing file leaves serviceConfig at that parser's
     * defaults.
     */
    public final void loadSignalThresholdConfig() {
        serviceConfig = new SignalThresholdParser();
        InputStream in = null;
        try {
            File file = findConfigFile(
                          new ConfigFileLocation[] {ConfigFileLocation.AppProfile_Custom,
                                                    ConfigFileLocation.AppProfile,
                                                    ConfigFileLocation.AppBundle_OmClientConfig},
                          SignalThresholdParser.signalThresholdDescriptor);
            if(file != null) {
                Logger2.info(TAG, "Loading from path = " + file.getPath());
                in = new FileInputStream(file);
                serviceConfig.readXML(in);
            } else {
                Logger2.info(TAG, "File not found, fileName = " +
                        SignalThresholdParser.signalThresholdDescriptor);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "failed to load XML configuration files: " + e.getMessage());
        } finally {
            close(in);
        }
    }

    /**
     * Loads the optional custom ServerConfig and hands it to the settings.
     */
    public final void loadServerConfig(Context context) {
        InputStream is = null;
        try {
            File profileSettings = findConfigFile(
                    new ConfigFileLocation[] {ConfigFileLocation.AppProfile_Custom},
                    new PolicyFileName("ServerConfig", "XML"));
            // settings.overrideConfig is set either to the parsed custom file or to null, so every
            // URL getter falls back to the profile's own servers when no custom file exists.
            if(profileSettings != null) {
                is = new FileInputStream(profileSettings);
                serverConfig = new ServerConfigParser();
                serverConfig.readXML(is);
                settings.overrideConfig = serverConfig;
            } else {
                settings.overrideConfig = null;
            }
        } catch (Exception ex) {
            Logger2.error(TAG, "Exception: ", ex.getMessage());
        } finally {
            close(is);
        }
    }

    /**
     * Copies each SQM URL from the service interface parser into settings, even when the file was
     * missing and the parser holds its defaults. Exceptions propagate, and inside initConfigs that
     * skips loadAccounts, loadConnectionsProfiler and loadFeatures.
     */
    public final void loadSqmUrls() throws IOException, XmlPullParserException {

        InputStream in = null;
        try {
            File file = findConfigFile(
                    new ConfigFileLocation[] {ConfigFileLocation.AppProfile},
                    ServiceInterfaceParser.serviceInterfaceDescriptor);
            if(file != null) {
                in = new FileInputStream(file);
                sqmConfig.readXML(in);
            } else {
                Logger2.error(TAG, "File not found, fileName = " +
                        ServiceInterfaceParser.serviceInterfaceDescriptor);
            }
            try {
                Logger2.info(TAG, "useDogFoodUrl is disabled");
                String url = sqmConfig.sqmClientUrl;
                settings.setSQMClientURL(url);
                url = sqmConfig.sqmConnectionQualityUrl;
                settings.setSQMConnectionQualityURL(url);
                url = sqmConfig.sqmFallbackUrl;
                settings.setSQMFalsePositiveURL(url);
                url = sqmConfig.sqmConnectionUrl;
                settings.setSQMConnectionUrl(url);
                url = sqmConfig.sqmUrl;
                settings.setSQMFhisUrl(url);
                url = sqmConfig.isEelVerificationUrl;
                settings.setISEELVerificationURL(url);
                settings.setAidFeedUrl();
            } catch (Exception ex) {
                throw ex;
            }
        } finally {
            close(in);
        }

    }

    /**
     * UI settings come from the profile folder only; a missing file leaves appConfig as created by
     * loadConfig.
     */
    public final void loadAppConfig() {
        InputStream in = null;
        try {
            File file = findConfigFile(
                    new ConfigFileLocation[] { ConfigFileLocation.AppProfile },
                    UiConfigParser.UI_CONFIG_PATH);
            if(file != null) {
                in = new FileInputStream(file);
                appConfig.readXML(in);
            } else {
                Logger2.info(TAG, "File not found, fileName = " +
                        UiConfigParser.UI_CONFIG_PATH);
            }
        } catch (Exception e) {
            Logger2.warn(TAG, String.format("%s does not exist", UiConfigParser.UI_CONFIG_PATH));
        } finally {
            close(in);
        }
    }

    /**
     * settings must exist before loadServerConfig runs, because that method stores the override in
     * it.
     */
    public final void initConfigs() {
        directoriesConfig = new EngineConfigParser();
        profileConfig = new ProfileParser();
        accountsConfig = new AccountsXmlParser();
        settings = new ProfileBuilder(appContext);
        loadServerConfig(appContext);
        connectionsProfiler = new ConnectionsProfileParser();
        sqmConfig = new ServiceInterfaceParser();
        featuresConfig = new FeaturesConfigParser();
        try {
            // The first three loaders throw on read errors, and such an exception skips every
            // later call in this block; the last three catch their own errors.
            loadProfileConfig();
            loadDirectoryConfig();
            loadSqmUrls();
            loadAccounts();
            loadConnectionsProfiler();
            loadFeatures();
        } catch (FileNotFoundException ex) {
            Logger2.error(TAG, "File not found: " + ex.getMessage());
        } catch (Exception ex) {
            Logger2.error(TAG, "failed to load XML configuration files: " + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Reads the directory file of every configured directory into
     * directoryXmlList. When validating, the directory's zip from the
     * profile update is extracted first.
     *
     * @param isValidated
     * @return false if a directory could not be read
     */
    public final boolean loadDirectoryXmlList(boolean isValidated) {

        // The list may already be partly filled when false is returned, because entries added
        // before the failing directory stay in it.
        try {
            Logger2.info(TAG, "Creating DirectoryXmlList...");
            NetworkDirectoryParser directory = null;
            FileInputStream fis = null;
            for (AuthCredential dirDetails : directoriesConfig.getDirectoryList()) {
                fis = null;
                String zipName = dirDetails.password;
                directory = new NetworkDirectoryParser(zipName);
                String filePath = profileDirPath + directory.name;
                Logger2.info(TAG, "Creating List directory id ="
                        + dirDetails.userName + ", filename = " + directory.name);
                // Validation extracts the directory's zip from the update directory first; a
                // missing zip counts as success, and only a failed extraction aborts the whole
                // list.
                if (isValidated && !unzipProfileUpdate(appContext, zipName)) {
                    Logger2.error(TAG, "Invalid directory file : ", zipName);
                    return false;
                }
                try {
                    fis = new FileInputStream(filePath);
                    directory.readXML(fis);
                    // Entries lacking id, version or name are logged and skipped without failing
                    // the list, unlike missing or unreadable files, which return false.
                    boolean validFieldsExist = directory.id != null
                            && directory.version != null && directory.name != null;
                    if (!validFieldsExist) {
                        Logger2.error(TAG, "Invalid directory entry : ",
                                directory.name);
                    } else {
                        directoryXmlList.add(directory);
                    }
                } catch (FileNotFoundException fe) {
                    Logger2.error(TAG, "File not found: ", directory.name,
                            fe.getMessage());
                    return false;
                } catch (Exception e) {
                    Logger2.error(TAG, "Exception for file: ", directory.name,
                            e.getMessage());
                    return false;
                } finally {
                    close(fis);
                }
            }
            return true;
        } catch (Exception ex) {
            Logger2.error(TAG, "Exception: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Always looks in the "Profile_update" directory, whatever this instance's profileDirPath is.
     * For zipName "dir1" it checks "dir1.zip": if absent it returns true; if present the zip is
     * extracted into the same directory and deleted afterwards, whether extraction succeeded or
     * not.
     */
    public final boolean unzipProfileUpdate(Context context, String zipName) {
        boolean returnVal = false;
        zipName = zipName + ".zip";
        File zipFile = new File(context.getDir("Profile_update", Context
                .MODE_PRIVATE), zipName);
        if (zipFile.exists()) {
            Logger2.debug(TAG, String.format("%s file found", zipName));
            Logger2.debug(TAG, String.format("extracting file %s", zipName));
            boolean unzipResult = ClientUtil.extractZipFromDir(context,
                    "Profile_update", zipName, "Profile_update");
            if (unzipResult) {
                Logger2.info(TAG, String.format("successfully unzipped %s", zipName));
                returnVal = true;
            } else {
                Logger2.info(TAG, String.format("failed to unzip %s", zipName));
                returnVal = false;
            }
            zipFile.delete();
        } else {
            Logger2.info(TAG, String.format("%s not found", zipName));
            returnVal = true;
        }
        return returnVal;
    }

    public void loadLocalizeResource() {
        localizedResources = new ResourceXmlParser();
        InputStream in = null;
        try {
            // With no resource file configured, localizedResources stays the new, empty parser.
            if(StringUtils.isNullOrEmpty(accountsConfig.resourceFile)) {
                Logger2.info(TAG, "loadLocalizeResource: Resource file is Not specified");
                return;
            }
            // The name joins accountsConfig.resourceFile and the default locale with "_" turned
            // into "-": base "res" with locale en_US gives "res-en-US".
            String resourceFileName = Locale.getDefault().toString();
            resourceFileName = resourceFileName.replace("_","-");
            resourceFileName = accountsConfig.resourceFile +
                    "-" + resourceFileName;

            PolicyFileName filePath = new PolicyFileName(resourceFileName, "XML");

            File resourceFile = filePath.searchIgnoringExtnCase(profileDirPath);
            // When that file is absent the suffix is rebuilt: other languages use the language
            // plus its upper-case form, so German gives "res-de-DE", while English and Japanese
            // append "-US" and "-JP" to the full locale string.
            if (resourceFile == null) {

                Logger2.info(TAG, filePath + " Not present");
                String defaultLocale = Locale.getDefault().getLanguage();
                String extension;
                if (defaultLocale.equalsIgnoreCase("en")) {
                    extension = Locale.getDefault().toString() + "-US";
                } else if (defaultLocale.equalsIgnoreCase("ja")) {
                    extension = Locale.getDefault().toString() + "-JP";
                } else {
                    extension = defaultLocale + "-" + defaultLocale.toUpperCase(Locale.ENGLISH);
                }
                resourceFileName = accountsConfig.resourceFile + "-" + extension;
            }

            Logger2.info(TAG, filePath);
            // Look for the file with a lower-case, then an upper-case extension
            List<String> candidates = new LinkedList<String>();
            candidates.add(PolicyFileName.combine(resourceFileName, "XML".toLowerCase(Locale.US)));
            candidates.add(PolicyFileName.combine(resourceFileName, "XML".toUpperCase(Locale.US)));
            resourceFile = null;
            for (String candidate : candidates) {
                File candidateFile = new File(profileDirPath, candidate);
                if (candidateFile.exists()) {
                    resourceFile = candidateFile;
                    break;
                }
            }
            // If neither extension case exists, the name falls back to the "-en-US" file. The
            // second search looks for whichever name is now current; a null result makes the
            // FileInputStream constructor throw, which the catch logs, leaving localizedResources
            // empty.
            if (resourceFile == null) {
                resourceFileName = accountsConfig.resourceFile + "-en-US";
            }
            List<String> fallbackCandidates = new LinkedList<String>();
            fallbackCandidates.add(PolicyFileName.combine(resourceFileName, "XML".toLowerCase(Locale.US)));
            fallbackCandidates.add(PolicyFileName.combine(resourceFileName, "XML".toUpperCase(Locale.US)));
            resourceFile = null;
            for (String candidate : fallbackCandidates) {
                File candidateFile = new File(profileDirPath, candidate);
                if (candidateFile.exists()) {
                    resourceFile = candidateFile;
                    break;
                }
            }
            in = new FileInputStream(resourceFile);
            localizedResources.readXML(in);
        } catch (Exception ex) {
            Logger2.error(TAG, "failed to load XML configuration files: " + ex.getMessage());
        } finally {
            close(in);
        }
    }

    /**
     * Loads the pre-authentication config from the custom or the profile
     * folder if it exists.
     */
    public final void loadPreAuthConfig() {
        InputStream in = null;
        try {
            File file = findConfigFile(
                    new ConfigFileLocation[] { ConfigFileLocation.AppProfile_Custom,
                            ConfigFileLocation.AppProfile },
                    PreAuthParser.preAuthFile);
            // The Custom folder wins over the profile folder when both contain the file.
            if (file != null) {
                Logger2.info(TAG, "Loading...", PreAuthParser.preAuthFile);
                in = new FileInputStream(file);
                preAuthConfig.readXML(in);
            } else {
                Logger2.info(TAG, "File not found, fileName = ", PreAuthParser.preAuthFile);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Error while Pre auth XML");
        } finally {
            close(in);
        }
    }

    /**
     * Each call replaces the loader, so a locale change rebuilds it from this Config's current
     * state.
     */
    public void loadVpnConfig() {
        Logger2.info(TAG, "loadVpnConfig");
        vpnConfig = new VpnConfigLoader(appContext, this);
    }

    /**
     * Tries, in order, the file for the current locale, the en-US file and the unsuffixed file,
     * stopping at the first that loads. With locale de_DE the names are
     * "ContactInformation-de-DE", "ContactInformation-en-US" and "ContactInformation".
     */
    public final void loadContactInformation() {
        Logger2.info(TAG, "Loading ContactInformation file for current locale");
        if(loadContactInfo(Locale.getDefault())) {
            Logger2.info(TAG, "ContactInformation file successfully loaded for " + Locale
                    .getDefault().toString());
            return;
        }
        Logger2.info(TAG, "Loading ContactInformation file for default locale");
        if(loadContactInfo(Locale.US)) {
            Logger2.info(TAG, "Default ContactInformation file successfully loaded");
            return;
        }
        Logger2.info(TAG, "Loading old ContactInformation file");
        if(loadContactInfo(null)) {
            Logger2.info(TAG, "Old ContactInformation file successfully loaded");
            return;
        }
        Logger2.info(TAG, "ContactInformation file not loaded");
        // Only reached when all three attempts failed; contactInfoConfig is then the fresh parser
        // from the last attempt.
        contactInfoConfig.setContactInfoAvailable(false);
    }

    public static void reloadContactInformation(Config config) {
        config.loadContactInformation();
    }

    /**
     * Creates a new parser on every attempt, so a failed attempt never keeps data from an earlier
     * locale. The profile folder is searched before the Custom folder here, the reverse of the
     * order in loadPreAuthConfig.
     */
    public final boolean loadContactInfo(Locale loc) {
        InputStream in = null;
        boolean rv = false;
        contactInfoConfig = new ContactInfoParser();
        try {
            PolicyFileName fileName = buildContactInfoFileName("ContactInformation", loc);
            File file = findConfigFile(
                    new ConfigFileLocation[] { ConfigFileLocation.AppProfile,
                            ConfigFileLocation.AppProfile_Custom,
                            ConfigFileLocation.AppBundle_OmClientConfig},
                    fileName);
            if(file != null) {
                Logger2.info(TAG, "Loading from path = " + file.getPath());
                in = new FileInputStream(file);
                contactInfoConfig.readXML(in);
                contactInfoConfig.setContactInfoAvailable(true);
                rv = true;
            }
        }catch (Exception e) {
            Logger2.error(TAG, "Failed to load ContactInfoConfig " + e.getMessage());
            contactInfoConfig.setContactInfoAvailable(false);
        } finally {
            close(in);
        }
        return rv;
    }

    /**
     * helper method to close the given input stream
     *
     * @param in
     */
    public static void close(InputStream in) {
        // Accepts null and logs close errors instead of throwing them, so finally blocks can call
        // it unconditionally.
        if (in != null)
            try {
                in.close();
            } catch (IOException ex) {
                Logger2.error(TAG, "IOException: ", ex.getMessage());
            }
    }

    /**
     * Builds the XML file name for the given base name, suffixed with the
     * locale (for example "-en-US") when a locale is given.
     *
     * @param baseConfig
     * @param language
     * @return
     */
    public final PolicyFileName buildContactInfoFileName(String baseConfig, Locale language) {
        String fileName = baseConfig;
        if(language != null) {
            fileName = AppHelpers.concatThreeStrings(baseConfig, "-",
                    language.toString().replace("_", "-"));
        }
        PolicyFileName policyFileName = new PolicyFileName(fileName, "XML");
        return policyFileName;
    }

    /**
     * The resource flag decides alone unless wifi provisioning was seen; then the control is shown
     * only if the flag is set and the credentials are provisioned.
     */
    public boolean showAutoConnect() {
        boolean show = appContext.getResources().getBoolean(
                BoolResIds.show_auto_connect_control);

        if (show && directoriesConfig.wifiProvisionSeen) {
            show = directoriesConfig.wifiCredentials.provisioned;
        }

        return show;
    }

    public boolean hasForceAutoConnectDir() {
        return directoriesConfig.hasForceAutoConnectDirectory();
    }

    /**
     * With provisioning seen, unprovisioned credentials clear the stored preference and return the
     * provisioned default, and provisioned credentials without a stored preference return that
     * default. In every other case the stored preference decides.
     */
    public boolean isAutoConnect() {
        UserPrefs prefs = UserPrefs.getInstance(appContext);

        if (autoConnectDisabled) {
            return false;
        }
        boolean defaultPrefEnabled = true;
        if (directoriesConfig.wifiProvisionSeen) {
            defaultPrefEnabled = directoriesConfig.wifiCredentials.enabled;
            if (!directoriesConfig.wifiCredentials.provisioned) {
                prefs.removeAutoconnectPref();
                return defaultPrefEnabled;
            }
            if (!prefs.autoConnectPrefExists()) {
                return defaultPrefEnabled;
            }
        }
        return prefs.isAutoconnect();
    }

    /**
     * Any mode other than DIR_NO_AUTOCONNECT counts as defined; an unknown directory returns
     * false. The record is looked up through the shared current instance.
     */
    public boolean isDirAutoConnectDefined(final WiFiNetwork surroundingNetwork) {
        boolean isAutoConnect = false;

        final AuthCredential networkDirectory = Config.getInstance(appContext)
                .getDirectoryRecord(surroundingNetwork.getDirID());
        if (networkDirectory != null) {
            Logger2.info(TAG, "Directory auto connect type is "
                    + networkDirectory.credentialType);
            isAutoConnect = !networkDirectory.credentialType.equals(
                           EngineConfigParser.AutoConnectMode.DIR_NO_AUTOCONNECT);
        }

        return isAutoConnect;
    }
    /**
     * Check whether Cache preferences can be edited based on engine value and config value
     *
     * @return true if Cache preferences can be edited, otherwise false
     */
    public boolean isCheckCredEnabled() {
        boolean engineAllowsCredCheck = directoriesConfig.credentialsCheckEnabled;
        boolean configAllowsCredCheck = accountsConfig.allowEditCache;

        return (configAllowsCredCheck && engineAllowsCredCheck);
    }

    /**
     * Debug description of the loaded configuration.
     */
    @Override
    public String toString() {
        // Returns early while valid is false, so the getters below only run on a config whose
        // loading finished.
        if (!valid) {
            return "### Config (not valid)\n";
        }

        StringBuilder sb = new StringBuilder("### Config");

        sb.append("\ngetCompanyID=")
                .append(StringUtils.isNullOrEmpty(getCompanyID()) ? "" : getCompanyID().toString());

        sb.append("\ngetAmIOnList=").append(getAmIOnList().toString());
        sb.append("\ngetAppName=").append(appConfig.titleText);
        sb.append("\ngetCustomerAuthPrefix=").append(accountsConfig.prefix);
        sb.append("\ngetDialerIdUrl=").append(getDialerIdUrl());
        sb.append("\ngetDSRegistrationUrl=").append(getDSRegistrationUrl());
        sb.append("\ngetHotspotFinderUrl=").append(directoriesConfig.hotspotFinderUrl);
        sb.append("\ngetExamplenetNetworkIcon=").append("examplenet.png");
        sb.append("\ngetSplashScreen=").append(appConfig.splashScreenImage);
        sb.append("\ngetSqmClientUrl=").append(getSqmClientUrl());
        sb.append("\ngetSqmConnectionUrl=").append(settings.sqmConnectionUrl);
        sb.append("\ngetTitle=").append(appConfig.titleText);
        sb.append("\nisTestProfie=").append(isTestProfile() ? "true" : "false");

        sb.append("\nisValid=").append(valid ? "true" : "false").append("\n");

        return sb.toString();
    }

    /**
     * @return whether ACA is enabled in the accounts config
     */
    public boolean isACAEnaledInAccounts() {
        return accountsConfig.acaEnabled;
    }

    /**
     * Appends to sqmConfig's base query, in this order, one phonebookid parameter per loaded
     * directory, the policy IDs, the contract ID, the notification version when a handler is
     * given, the pre-auth version, then the FHIS and FHIS2 database versions. A directory with id
     * "12" and version "3" contributes "&phonebookid=12.V3". Any exception is logged and an empty
     * string returned.
     */
    public String getUpdateUrl(String baseURL, DeviceEventHandler deh) {
        String returnUrl = "";
        try {
            String directories_update = "";
            if (directoryXmlList != null) {
                Iterator<NetworkDirectoryParser> it = directoryXmlList.iterator();
                while (it.hasNext()) {
                    NetworkDirectoryParser temp = it.next();
                    directories_update += "&phonebookid=" + temp.id + ".V" + temp.version;
                }
            } else {
                Logger2.error(TAG, "mDirectoryXmlList is null");
            }

            String policies = CMPolicyManager.getInstance().getPolicyIds();
            String entitlements = AuthRecordBuilder.getInstance().getContractId();
            String stat =  "";
            if (null != deh)
                stat += deh.getNotificationsVersion();
            String preAuthVersion = PreAuthParser.getVersion(appContext,
                    ConfigFileLocation.AppProfile);
            Fhis2DbHelper fhisDbHelper = Fhis2DbHelper.getInstance(appContext);
            String fhis2Version = fhisDbHelper.getVersion();
            Logger2.info(TAG, "FHIS2 DB version = ", fhis2Version);
            FhisDbHelper dbHelper = FhisDbHelper.getInstance(appContext);
            String fhisVersion = dbHelper.getVersion();
            Logger2.info(TAG, "FHIS DB version = ", fhisVersion);
            returnUrl =  sqmConfig.getUpdateUrl(baseURL,
                                                profileConfig.profileId,
                                                profileConfig.version,
                                                profileConfig.testProfile)
                    + directories_update
                    + policies
                    + entitlements
                    + stat
                    + preAuthVersion
                    + fhisVersion
                    + fhis2Version;

        } catch (Exception e){
            Logger2.error(TAG, AppHelpers.concatObject("Exception occured in getUpdateUrl ",e));
        }

        return returnUrl;
    }


    /**
     * Reloads localized strings, contact information and the VPN loader of its enclosing Config;
     * the other parsers keep their data.
     */
    private class LocaleChangeListener extends EventListener {

        @Override
        public void onEvent(OMEvent event) {
            Logger2.info(TAG, "received local change");
            loadLocalizeResource();
            reloadContactInformation(Config.this);
            loadVpnConfig();
        }
    }


    /**
     * Resolves every location to a directory first, keeping the caller's order, then returns the
     * first directory where searchIgnoringExtnCase finds the file, or null when none has it. For
     * {AppProfile_Custom, AppProfile} the searched paths are profileDirPath plus "Custom/", then
     * profileDirPath itself.
     */
    public File findConfigFile(ConfigFileLocation[] searchLocations, PolicyFileName filename)
    {
        File configFile = null;
        PolicyFileName fileName = filename;
        LinkedList<String> fullFilePaths = new LinkedList<String>();
        for (ConfigFileLocation searchLocation : searchLocations)
        {
            String basePath = "";
            // Stays empty for every call made here, so each location resolves to its folder
            // itself.
            String pathSuffix = "";
            ConfigRoot configRoot;
            ConfigKind configKind;

            switch (searchLocation) {
                case AppProfile:
                    configRoot = ConfigRoot.Profile;
                    configKind = ConfigKind.None;
                    break;
                case AppProfile_Custom:
                    configRoot = ConfigRoot.Custom;
                    configKind = ConfigKind.None;
                    break;
                case AppProfile_PartnerConfig:
                    configRoot = ConfigRoot.Custom;
                    configKind = ConfigKind.PartnerConfig;
                    break;
                case AppProfile_OmConfig:
                    configRoot = ConfigRoot.Custom;
                    configKind = ConfigKind.OmConfig;
                    break;
                case AppBundle_PartnerConfig:
                    configRoot = ConfigRoot.Bundle;
                    configKind = ConfigKind.PartnerConfig;
                    break;
                case AppBundle_OmConfig:
                    configRoot = ConfigRoot.Bundle;
                    configKind = ConfigKind.OmConfig;
                    break;
                case AppBundle_OmClientConfig:
                    configRoot = ConfigRoot.Bundle;
                    configKind = ConfigKind.OmClientConfig;
                    break;
                default:
                    fullFilePaths.add(basePath);
                    continue;
            }
            basePath = makeConfigPath(configRoot, configKind, pathSuffix);
            fullFilePaths.add(basePath);
        }
        // Search In order
        for (String path : fullFilePaths)
        {
            // The first hit ends the search, so earlier locations shadow later ones that hold the
            // same file.
            configFile = fileName.searchIgnoringExtnCase(path);
            if (configFile != null) {
                Logger2.info(TAG, "File found: " + filename + " at: " +
                        configFile.getPath());
                break;
            }
        }
        return configFile;
    }
    
    /**
     * Profile returns profileDirPath plus the suffix at once and ignores kind; Custom and Bundle
     * add the kind's subfolder. Bundle with OmClientConfig gives the app's "bundle" directory, a
     * separator, "omclientconfig", a separator and then the suffix.
     */
    public String makeConfigPath(ConfigRoot root, ConfigKind kind, String suffix) {
        String fullPath = "";
        String tempFullPathPointer = "";

        switch (root)
        {
            case Profile:
                return profileDirPath + suffix;
            case Custom:
                tempFullPathPointer = profileDirPath + "Custom" + File.separatorChar;
                break;
            case Bundle:
                tempFullPathPointer = appContext.getDir("bundle", Context.MODE_PRIVATE).getPath() + File.separatorChar;
                break;
            default:
        }
        switch (kind)
        {
            case OmConfig:
                tempFullPathPointer += "omconfig" + File.separatorChar;
                break;
            case PartnerConfig:
                tempFullPathPointer += "partnerconfig" + File.separatorChar;
                break;
            case OmClientConfig:
                tempFullPathPointer += "omclientconfig" + File.separatorChar;
                break;
            case None:
                break;
        }
        fullPath = tempFullPathPointer+suffix; 

        return fullPath;
    }

    /**
     * findConfigFile maps AppProfile to the profile folder itself, each AppProfile_ value to its
     * Custom folder and each AppBundle_ value to the app's "bundle" directory, with the named
     * subfolder below.
     */
    public enum ConfigFileLocation {
        AppProfile_PartnerConfig,
        AppProfile_OmConfig,
        AppProfile_Custom,
        AppProfile,
        AppBundle_PartnerConfig,
        AppBundle_OmConfig,
        AppBundle_OmClientConfig
    }

    public enum ConfigRoot {
        Custom,
        Profile,
        Bundle
    }

    /**
     * None adds no subfolder; the others add omclientconfig, omconfig or partnerconfig below the
     * chosen root.
     */
    public enum ConfigKind {
        None,
        OmClientConfig,
        OmConfig,
        PartnerConfig
    }

    public enum ResourceType {
        Res_Raw,
        Res_Xml,
        Assets
    }

}
