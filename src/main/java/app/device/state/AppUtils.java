package app.device.state;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import app.config.UserPrefs;
import app.resources2.IntResIds;
import app.sqm2.ClientUtil;
import app.util.AppHelpers;
import themis.EcdhCrypto;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {
    private static final String[] EMPTY_MAC_LIST = { "00:00:00:00:00:00", };

    /**
     * Cache for getAppId; once it holds a non-empty value, getAppId returns it without reading the
     * Context.
     */
    public static String appId = null;

    /**
     * With delimiters, only the wrapped text is replaced and the "!!!" stay, e.g. mode 2 on "user
     * !!!bob!!! in" gives "user !!!<digest>!!! in". Without delimiters, mode 1 or 2 transforms the
     * whole string and other modes return it unchanged; null or empty input gives "".
     */
    public static String getLogFilteredString(String str, int encryption_mode) {
        String output = str;

        try {
            if (StringUtils.isNullOrEmpty(str)) {
                return "";
            }

            // The reluctant .*? ends each segment at the nearest "!!!", so "!!!a!!! and !!!b!!!"
            // yields two segments rather than one spanning both.
            Pattern r = Pattern.compile("!!!.*?!!!");
            Matcher m = r.matcher(str);

            if (m.find()) {
                Pattern p = Pattern.compile("!!!.*?!!!");
                Matcher matcher = p.matcher(str);

                while (matcher.find()) {
                    String matchedTxt = matcher.group();
                    // The inner text is found by deleting every "!!!" from the match, and replace
                    // then rewrites each occurrence of that segment in output.
                    String replaceRegex = add(encryption_mode,
                            matchedTxt.replaceAll("!!!", ""));

                    output = output.replace(matchedTxt, "!!!" + replaceRegex
                            + "!!!");
                }

            } else if (encryption_mode == 1) {
                output = ClientUtil.encryptAesCbcDefault(str);

            } else if (encryption_mode == 2) {
                output = Base64
                        .encodeToString(
                                EcdhCrypto.getInstance().getSha256Digest(
                                        str.getBytes()), Base64.NO_WRAP);
            }

            return output;
        } catch (Exception e) {
            Logger2.error("OM.Core.Util", e.getMessage());
        }

        // On failure output is returned as far as it got, so some segments may already be
        // transformed and others not.
        return output;
    }


    /**
     * getBytes uses the default charset, so for non-ASCII text the mode 2 digest depends on it;
     * Base64.NO_WRAP keeps the result on one line.
     */
    private static String add(int encryption_mode, String input) {
        String ret = "";
        if (encryption_mode == 1) {
            ret = ClientUtil
                    .encryptAesCbcDefault(input);
        } else if (encryption_mode == 2) {
            ret = Base64.encodeToString(EcdhCrypto.getInstance()
                            .getSha256Digest(input.getBytes()),
                    Base64.NO_WRAP);
                } else {
            ret = input;
        }
        return ret;
    }

    /**
     * A null str is treated as empty, producing just the two delimiters.
     */
    public static String addEncDelimiter(String str) {
        return AppHelpers.wrapStringBuilder("!!!") // open tag
                .append(StringUtils.null2Empty(str))
                .append("!!!") // close tag
                .toString();
    }

    /**
     * Get App package name
     */
    public static String getAppId(Context context)
    {
        // Only a call that finds the cache empty reads the package name; later calls ignore their
        // Context.
        if (StringUtils.isNullOrEmpty(appId)){
            appId = context.getPackageName();
        }

        return appId;
    }

    public static long getFreeInternalMemoryInKB() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        // Integer division truncates, so 1,048,575 available bytes gives 1023 KB.
        long freeMem = stat.getAvailableBytes() / 1024;
        Logger2.info("OM.Core.Util", "free memory of internal storage : ", freeMem);

        return freeMem;
    }

    public static String getProductName(Context context) {
        try{
            String appName = null;
            String packageName = context.getPackageName();
            // An unknown package throws NameNotFoundException, which leads to "not found"; a null
            // info instead yields "unknown".
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            if(applicationInfo != null){
                appName = (String)context.getPackageManager().getApplicationLabel(applicationInfo);
            }else{
                appName = "unknown";
            }
            return appName;
        }catch(PackageManager.NameNotFoundException nfe){
            Logger2.error("OM.Core.Util" ,"NameNotFoundException", nfe.getMessage());
        }

        return "not found";
    }

    public static String getProductVersion(Context context) {
        String productVersion = "";
        try{
            // versionName can itself be null when the manifest declares none.
            productVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return productVersion;
        }catch(PackageManager.NameNotFoundException nfe){
            Logger2.error("OM.Core.Util" ,"NameNotFoundException", nfe.getMessage());
        }

        return "not found";
    }

    public static String getSDKVersion() {
        return "1.12.1.813";
    }

    /**
     * Get the sub-directory named addSlash inside the app's private
     * directory childDirName.
     * <p/>
     * If nonexistent, create it
     *
     * @param childDirName name of the private app directory
     * @param addSlash     name of the sub-directory inside it
     * @return null if addSlash is empty, or the private directory
     * could not be obtained
     */
    public static File getSubDirectory(Context con, String childDirName, String addSlash) {
        File subDir = null;


        try {
            // getDir creates the private directory if absent, even when the method then returns
            // null for an empty addSlash.
            subDir = con.getDir(childDirName, con.MODE_PRIVATE);

            if (StringUtils.isNullOrEmpty(addSlash)) {
                return null;
            }

            File addSlashDir = new File(subDir, addSlash);
            try {

                if (!addSlashDir.exists()) {
                    // mkdirs also creates missing parents; its result is not checked, so the
                    // returned File may not exist.
                    addSlashDir.mkdirs();
                }

            } catch (Exception e) {
                // ignore, return
            }
            return addSlashDir;
        } catch (Exception e) {
            // ignore, return
        }

        return null;
    }

    public static int getTargetVersion(Context con) {
        try {
            PackageInfo packageInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
            return packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("OM.Core.Util", e.getMessage());
        }
        // 0 signals that the package lookup failed.
        return 0;
    }

    public static String invalidCharacterCheck(String input) {
        String strTagStatus = input;
        try {
            if (input != null) {
                // If any of ? / < > | * : " { \ } occurs, the whole string is hex-encoded, e.g.
                // "a/b" becomes "612f62". Because . does not match line terminators, input
                // containing a newline never matches and is returned unchanged.
                if (input.matches(".*[?/<>|*:\"{\\\\}].*")) {
                    strTagStatus = StringUtils.asciiToHex(input);
                } else {
                    strTagStatus = input;
                }
            } else {
                strTagStatus = "";
            }

        } catch (NullPointerException e) {
            Logger2.error(e.getMessage());
        }
        return strTagStatus;

    }

    public static boolean isAnalyticsDisabled(Context con) {
        String packageName = con.getPackageName();
        boolean flag = false;
        try {
            List<String> packagesList = Arrays.asList(con.getResources().getStringArray(IntResIds.packages_analytic_off));
            // True only when this package is listed; a resource failure leaves it false.
            if (packagesList.contains(packageName)) {
                flag = true;
            }
        } catch (Exception e) {
            Logger2.error("OM.Core.Util", e.getMessage());
        }

        return flag;
    }

    public static boolean isBranded(Context con) {
        String packageName = con.getPackageName();
        boolean flag = false;
        try {
            List<String> packagesList = Arrays.asList(con.getResources().getStringArray(IntResIds.packages_ipass));
            // Inverted test: true when the package is absent from the array, false when listed or
            // when reading resources throws.
            if (!packagesList.contains(packageName)) {
                flag = true;
            }
        } catch (Exception e) {
            Logger2.error("OM.Core.Util", e.getMessage());
        }

        return flag;
    }

    public static boolean isDebuggable(Context con) {
        return 0 != (con.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    /**
     * Replaces every literal occurrence of param with add's transform of it, optionally wrapped in
     * "!!!". For example, content "login bob ok", param "bob", mode 0 and dummy_delimiter true
     * give "login !!!bob!!! ok", ready for getLogFilteredString. Empty content or param returns
     * content with null made empty; a failure returns content untouched.
     */
    public static String obfuscateParam(String content, String param, int encryption_mode, boolean dummy_delimiter) {
        if (StringUtils.isNullOrEmpty(content) || StringUtils.isNullOrEmpty(param)) {
            return StringUtils.null2Empty(content);
        }

        try {
            String replaceRegex = add(encryption_mode, param);

            if(dummy_delimiter){
                replaceRegex = "!!!" + replaceRegex + "!!!";
            }

            // param and its replacement are literal text, not regex syntax
            return content.replaceAll(Pattern.quote(param), Matcher.quoteReplacement(replaceRegex));
        } catch (Exception e) {
            Logger2.error("OM.Core.Util", e.getMessage());
        }

        return content;
    }

    public static String obfuscateUsername(String content, int encryption_mode, boolean dummy_delimiter, Context context){
        String username = UserPrefs.getInstance(context).getUserName();
        return obfuscateParam(content, username, encryption_mode, dummy_delimiter);
    }

    /**
     * Get the total memory of internal storage in MB
     */
    public static long totalInternalMemoryInMB() {
        long Total = 0;
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        Total = stat.getTotalBytes();

        // Both divisions truncate, so 32,000,000,000 bytes becomes 30517 MB.
        return Total / 1024 / 1024;
    }
}
