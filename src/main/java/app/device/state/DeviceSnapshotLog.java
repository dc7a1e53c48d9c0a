/*
 * Gathers device, platform, app and, optionally, user details into one JSON object and writes it
 * to an app-private file. createSnapshot calls the build methods in turn and nests each result
 * under its own key. The builders catch errors around their JSON work and return whatever they had
 * filled, so a failed lookup leaves gaps rather than dropping the whole snapshot. setValue is
 * shared by the builders to turn null or empty strings into JSON null. Each call overwrites the
 * file, so it holds at most the latest snapshot.
 */
package app.device.state;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.resources2.StringResIds;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.DsPreferences;
import app.config.UserPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * DeviceSnapshotLog provides API to store device/system/app info to file.
 *
 */

public class DeviceSnapshotLog {

    /**
     * Shared timestamp pattern with milliseconds and a numeric zone offset. The US locale keeps
     * digits and separators the same whatever the device language. Only the install date uses it.
     */
    public static SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ",
                   java.util.Locale.US);


    /**
     * Builds an object with application information
     *
     * @param context for application context
     * @return AppInfo {@link JSONObject }
     *
     */
    public static JSONObject buildAppInfo(Context context) {

        // Created before the try so the caller always gets an object back, partly filled if a
        // later step throws.
        JSONObject appinfo = new JSONObject();
        try {
            Config config = Config.getInstance(context);
            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);

            String guid = DeviceInfoUtil.getSecuredDeviceId(context);
            String versionNumber = context.getString(StringResIds.ipass_internal_version_number);
            String configVersion = context.getString( StringResIds.ipass_configuration_version);
            String companyID = StringUtils.null2Empty(config.getCompanyID());
            String profileID = StringUtils.null2Empty(config.getProfileID());
            // A missing profile version is sent as the text "null", not as JSON null.
            String profileVersion = (config.getProfileVersion() == null)
                                     ? "null" : config.getProfileVersion();

            // Stays null if the package lookup fails; the put below turns it into an empty string.
            String installDate = null;
            try {
                installDate= dateFormat.format(
                        context.getPackageManager().getPackageInfo(
                            context.getPackageName(),0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                Logger2.error("OM.DeviceSnapshotLog", e.getMessage());
            }
            String clientid = StringUtils.null2Empty(ApplicationPrefs.getInstance(context).getClientID());

            // update ixvirio
            String dscapeUUID = DsPreferences.getInstance(context).preferences.getString("ixvirio_uuid", "");

            // add activation-state
            int activationState = appPrefs.activatedState;
            String activationStateStr;

            // Maps the stored state number to a label, e.g. 2 gives "Activated"; any value outside
            // 0 to 3 gives an empty string.
            switch (activationState) {
                case 0:
                    activationStateStr = "Unactivated";
                    break;
                case 1:
                    activationStateStr = "Default";
                    break;
                case 2:
                    activationStateStr = "Activated";
                    break;
                case 3:
                    activationStateStr = "Suspended";
                    break;
                default:
                    activationStateStr = "";
            }

            // Build AppInfo
            appinfo.put("brandname", context.getString(StringResIds.entity_name));
            appinfo.put("packagename", context.getPackageName());
            appinfo.put("activationstatus", activationStateStr);
            appinfo.put("deviceid", guid);
            appinfo.put("installationdate", StringUtils.null2Empty(installDate));

            // A stored last-update time of 0 is taken as never updated, so the string stays empty
            // and setValue sends it as JSON null.
            String profileUpdated = "";
            if (appPrefs.getLastUpdate() != 0) {
                Date profileUpdatedTime = new Date(appPrefs.getLastUpdate());
                // Unlike dateFormat, this formatter uses the device's default locale.
                java.text.DateFormat formatter = new java.text.SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss.SSSZ");
                profileUpdated = formatter.format(profileUpdatedTime);
            }

            setValue (appinfo, "profileupdateddate", profileUpdated);

            // get ipass version number(s)
            appinfo.put("ipassinternalversion", versionNumber);
            appinfo.put("ipassconfigurationversion", configVersion);
            appinfo.put("sdkversion", AppUtils.getSDKVersion());
            appinfo.put("productname", AppUtils.getProductName(context));
            appinfo.put("productversion", AppUtils.getProductVersion(context));
            appinfo.put("companyid", companyID);
            appinfo.put("profileid", profileID);
            appinfo.put("profileversion", profileVersion);
            appinfo.put("clientId", clientid);

            // Add dscape uuid as deviceInfo
            setValue(appinfo, "duuid", dscapeUUID);

        }
        catch (Exception e) {
            // An exception stops filling at that point; keys already put stay in the returned
            // object.
            Logger2.error("OM.DeviceSnapshotLog", e.getMessage());
        }
        return appinfo;
    }

    /**
     * Builds an object with device information like CPU Architecture, Manufacturer Info,
     * Timezone etc.
     *
     * @param context for application context
     * @return DeviceInfo {@link JSONObject }
     *
     */
    public static JSONObject buildDeviceInfo(Context context) {

        JSONObject deviceInfo = new JSONObject();

        try
        {
            Config config = Config.getInstance(context);
            String platform = config.getPlatform();
            // Falls back to "Android" when the config holds no platform.
            if (StringUtils.isNullOrEmpty(platform)){
                platform = "Android";
            }
            String cpuArchitecture = getCpuArchitecture();
            TimeZone timezone = TimeZone.getDefault();
            java.util.Locale locale = java.util.Locale.getDefault();
            java.util.Locale enLocale = java.util.Locale.ENGLISH;
            // The true flag asks for the daylight-saving short name, in English, whatever the
            // season or device language.
            String tzName = timezone.getDisplayName(true, TimeZone.SHORT, enLocale);

            long freeKb = AppUtils.getFreeInternalMemoryInKB();
            // Integer division drops the remainder, e.g. 1536 KB gives 1 MB and 1023 KB gives 0.
            long availableMemory = freeKb / 1024; // to MB

            Logger2.info("OM.Core.Util", "free memory of internal storage in MB's: ", availableMemory);

            long totalInternalMemoryinMB = AppUtils.totalInternalMemoryInMB();

            // building deviceinfo
            deviceInfo.put("platform", platform);
            deviceInfo.put("osversion", DeviceInfoUtil.getAndroidRelease());
            deviceInfo.put("vendor", StringUtils.null2Empty(Build.MANUFACTURER));
            deviceInfo.put("model", StringUtils.null2Empty(Build.MODEL));
            deviceInfo.put("locale", locale);
            deviceInfo.put("hardwarevendor", StringUtils.null2Empty(Build.HARDWARE));
            deviceInfo.put("architecture", cpuArchitecture);

            // field "supportedabi"
            JSONArray abis = new JSONArray();
            // SUPPORTED_ABIS exists only from API 21, so older devices send an empty array.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){ // >=21 (L)
                for(String abi : Build.SUPPORTED_ABIS){
                    abis.put(abi);
                }
            }
            deviceInfo.put("supportedabi", abis);

            // field "board"
            deviceInfo.put("board", StringUtils.null2Empty(Build.BOARD));
            // field "product"
            deviceInfo.put("product", StringUtils.null2Empty(Build.PRODUCT));
            deviceInfo.put("display", StringUtils.null2Empty(Build.DISPLAY));
            deviceInfo.put("industrialdesignname", StringUtils.null2Empty(Build.DEVICE));
            deviceInfo.put("timezone", tzName);
            deviceInfo.put("totalinternalmemory", totalInternalMemoryinMB);
            deviceInfo.put("totalavailablememory", availableMemory);
        }
        catch(Exception e)
        {
            Logger2.error("OM.DeviceSnapshotLog",e.getMessage());
        }
        return deviceInfo;
    }

    /**
     * Builds an object with platform information
     *
     * @param context for application context
     * @return Platform Info {@link JSONObject }
     *
     */
    public static JSONObject buildPlatformInfo(Context context){
        JSONObject platform = new JSONObject();
        try {
            platform.put("androidsdk", DeviceInfoUtil.getAndroidSdkVersion());
            // Calls getAndroidIdOrRandom directly, so when the system ID is empty or the known bad
            // value a fresh random value is made here, different on each call and from the one
            // hashed into the device ID.
            platform.put("androidid", DeviceInfoUtil.getAndroidIdOrRandom(context));
            platform.put("bootloader", StringUtils.null2Empty(Build.BOOTLOADER));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return platform;
    }

    /**
     * Builds an object with the user's private information
     *
     * @param context for application context
     * @return Private Info {@link JSONObject }
     *
     */
    public static JSONObject buildPrivateInfo(Context context){

        // These preference reads sit outside the try, so an error here is not caught by this
        // method.
        boolean isAutoAssignedUser = UserPrefs.getInstance(context).isAutoAssignedCredentials();
        String activationEmail = UserPrefs.getInstance(context).getActivationEmail();
        String email = UserPrefs.prefs.getString("email", "");
        String username =  UserPrefs.getInstance(context).getUserName();
        String prefix =  UserPrefs.getInstance(context).getPrefix();
        String domain =  UserPrefs.getInstance(context).getDomain();

        JSONObject privateInfo = new JSONObject();

        try {
            // For auto-assigned users, empty or null fields become JSON null through setValue, so
            // every key is present.
            if(isAutoAssignedUser) {
                // Empty auto assigned user details are sent as null
                setValue(privateInfo, "activationemail", activationEmail);
                setValue(privateInfo, "email", email);
                setValue(privateInfo, "username", username);
                setValue(privateInfo, "prefix", prefix);
                setValue(privateInfo, "domain", domain);
            }
            else {
                // User details are sent as they are for non-autoassigned users
                privateInfo.put("activationemail", activationEmail);
                privateInfo.put("email", email);
                privateInfo.put("username", username);
                privateInfo.put("prefix", prefix);
                privateInfo.put("domain", domain);
            }
        } catch (JSONException e) {
            Logger2.error("OM.DeviceSnapshotLog", e.getMessage());
        }
        return privateInfo;
    }

    /**
     * Puts the value under the key, storing JSON null when the value is null or empty so the key
     * is always present. Returns the same object so calls can be chained.
     */
    public static JSONObject setValue(JSONObject privateInfo, String key, String value) {

        try {
            privateInfo.put(key, (StringUtils.isNullOrEmpty(value)) ? JSONObject.NULL : value);
        }
        catch (JSONException e) {
            Logger2.error("OM.DeviceSnapshotLog", e.getMessage());
        }
        return privateInfo;
    }

    /**
     * Retrieves CPU Architecture of the device.
     *
     * @return CPU architecture in String
     *
     */
    public static String getCpuArchitecture() {
        // Stays empty if the file cannot be opened or read, so the caller then gets "" rather than
        // a bit width.
        String cpuInfo = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new FileReader("/proc/cpuinfo"));
            //A line in the /proc/cpuinfo with Processor as key
            String cpuinfoLine = reader.readLine();
            // A listed 64-bit ABI settles it at once and skips the scan; otherwise each line is
            // checked for "aarch64" until one matches or the file ends.
            boolean is64Bit = Build.SUPPORTED_64_BIT_ABIS.length > 0;
            while (!is64Bit && cpuinfoLine != null) {
                is64Bit = cpuinfoLine.contains("aarch64");
                cpuinfoLine = reader.readLine();
            }
            // A supported 64-bit ABI, or any line with "aarch64", means 64-bit; anything else
            // means 32-bit.
            if(is64Bit){
                cpuInfo = "64-bit";
            }else{
                cpuInfo = "32-bit";
            }
        } catch (FileNotFoundException e) {
            Logger2.error("OM.DeviceSnapshotLog", e.getMessage());
        } catch (IOException e) {
            Logger2.error("OM.DeviceSnapshotLog", e.getMessage());
        }
        finally{
            // Closes the reader on every path; a failed close is only logged.
            try{
                if(reader !=null){
                    reader.close();
                }
            }catch (IOException e){
                Logger2.error("OM.DeviceSnapshotLog", e.getMessage());
            }

        }
        return cpuInfo;
    }


    /**
     * Creates an object with device information, platform information, application information
     * and saves it in to storage.
     *
     * @param context for application context
     * @param isAssignedUser whether the private user information is included.
     *
     */
    public static synchronized void createSnapshot(Context context, boolean isAssignedUser){

        PrintWriter out = null;
        // getDir creates the "LOG" directory if it does not exist yet.
        File directory = context.getDir("LOG", Context.MODE_PRIVATE);
        File deviceSnapshotFile = new File( directory + File.separator + "deviceSnapshotLog.json");

        try {
            // Append is false, so opening truncates the file before any data is built; if building
            // fails before the write, the file is left empty.
            out = new PrintWriter(new FileWriter(deviceSnapshotFile, false));


            JSONObject deviceSnapshot = new JSONObject();

            deviceSnapshot.put("deviceinfo", buildDeviceInfo(context));
            deviceSnapshot.put("platform", buildPlatformInfo(context));
            deviceSnapshot.put("appinfo", buildAppInfo(context));

            // Private user details are included only when the flag is set.
            if(isAssignedUser)
                deviceSnapshot.put("privateinfo", buildPrivateInfo(context));

            out.write(deviceSnapshot.toString());
            out.flush();

        } catch (Exception e) {
            Logger2.error("OM.DeviceSnapshotLog",e.getMessage());
        }
        finally {
            // Closing in finally releases the file handle even after a failure.
            if(out != null)
                out.close();
        }
    }
}
