/*
 * Holds one device and app description as flat fields and converts it to and from a short-keyed
 * JSON object. Records are made only through DeviceRecordBuilder. fromJson fills a builder
 * obtained from RecordUtils.createRecord(0) key by key and calls build, which hands the builder to
 * the private constructor to copy every field. getJSONObject writes the same keys back, so a
 * record read by fromJson and written again keeps its key set, except where empty values are
 * dropped or replaced as noted below.
 */
package telemetry.records;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.demeter.RecordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRecord extends Record2 {
    public static String TAG = "DeviceRecord";

    // device info
    public String osName;
    public String osVersion;
    public String appName;
    public String appId;
    public String installId;
    public String language;

    // package info
    public String packageName;
    public String packageVersion;
    public String platformId;
    public String platformVersion;
    public String mediationLayer;
    // SDK info
    public String sdkVersion;

    public String manufacturer;
    /**
     * Stays -1 unless the builder parsed a carrier number, and is written as a number under "mcn".
     */
    public long mobileCarrierNumber = -1;

    public String parentPackageId;
    public String parentPackageName; // parent app name
    public String parentPackageVersion;
    public String parentPackageType;

    public int lookupPeriod = 0;
    public String deviceSuid = "-1";
    public int wifiBandOrder = 0;

    /**
     * Private, so build() is the only way in; it copies every builder field, overwriting the field
     * initializers above.
     */
    private DeviceRecord(DeviceRecordBuilder builder) {
        super(builder);
        osName = builder.osName;
        osVersion = builder.osVersion;
        installId = builder.installId;
        packageName = builder.packageName;
        packageVersion = builder.packageVersion;
        language = builder.language;
        platformId = builder.platformId;
        platformVersion = builder.platformVersion;
        appName = builder.appName;
        mobileCarrierNumber = builder.mobileCarrierNumber;
        manufacturer = builder.manufacturer;
        mediationLayer = builder.mediationLayer;
        sdkVersion = builder.sdkVersion;
        appId = builder.appId;

        parentPackageId = builder.parentPackageId;
        parentPackageVersion = builder.parentPackageVersion;
        parentPackageName = builder.parentPackageName;
        parentPackageType = builder.parentPackageType;
        lookupPeriod = builder.lookupPeriod;
        deviceSuid = builder.deviceSuid;
        wifiBandOrder = builder.wifiBandOrder;
    }

    static public DeviceRecord fromJson(JSONObject j) {
        // The cast throws ClassCastException if createRecord(0) does not return a
        // DeviceRecordBuilder. optString gives "" and optInt/optLong give 0 for absent keys, so
        // missing values arrive as empty strings or zero, never null. This also replaces the
        // builder's "-1" default for parentPackageId with "" when "ppid" is absent.
        DeviceRecordBuilder b = (DeviceRecordBuilder) RecordUtils.createRecord(0);
        b.timestamp = j.optLong("t");
        b.installId = j.optString("iid");
        b.manufacturer = j.optString("mfg");
        b.mediationLayer = j.optString("ml");
        b.packageName = j.optString("pn");

        b.packageVersion = j.optString("pv");
        b.language = j.optString("lang");
        b.osName = j.optString("os");

        b.osVersion = j.optString("osv");
        b.platformId = j.optString("plid");
        b.platformVersion = j.optString("plv");

        b.parentPackageId = j.optString("ppid");
        b.parentPackageVersion = j.optString("ppv");
        b.parentPackageName = j.optString("ppn");
        b.parentPackageType = j.optString("ppt");

        b.sdkVersion = j.optString("sdkv");
        b.appId = j.optString("apid");

        b.appName = j.optString("n");
        // optString turns a numeric "mcn" into text, e.g. 310260 becomes "310260" and is parsed
        // back to 310260L; an absent key gives "" and leaves mobileCarrierNumber at -1.
        b.addMobileCarrierNumber(j.optString("mcn"));
        b.lookupPeriod = j.optInt("lp");
        b.wifiBandOrder = j.optInt("wbo");
        b.deviceSuid = j.optString("dsuid");

        return b.build();
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject j = new JSONObject();
        try {
            j.put("t", timestamp);
            // device info
            j.put("iid", StringUtils.null2Empty(installId));
            j.put("mfg", StringUtils.null2Empty(manufacturer));
            j.put("ml", StringUtils.null2Empty(mediationLayer));

            // package info
            j.put("pn", StringUtils.null2Empty(packageName));
            j.put("pv", StringUtils.null2Empty(packageVersion));
            j.put("lang", StringUtils.null2Empty(language));

            j.put("os", StringUtils.null2Empty(osName));
            j.put("osv", StringUtils.null2Empty(osVersion));

            j.put("plid", StringUtils.null2Empty(platformId));
            j.put("plv", StringUtils.null2Empty(platformVersion));

            // Parent package fields are written only when non-empty, so an absent "ppid" read by
            // fromJson as "" stays absent on the way out, while a builder left at its "-1" default
            // writes "ppid":"-1".
            if (!StringUtils.isNullOrEmpty(parentPackageId))
                j.put("ppid", parentPackageId);
            if (!StringUtils.isNullOrEmpty(parentPackageVersion))
                j.put("ppv", parentPackageVersion);
            if (!StringUtils.isNullOrEmpty(parentPackageName))
                j.put("ppn", parentPackageName);
            if (!StringUtils.isNullOrEmpty(parentPackageType))
                j.put("ppt", parentPackageType);

            // SDK info
            j.put("sdkv", StringUtils.null2Empty(sdkVersion));
            j.put("apid", StringUtils.null2Empty(appId));

            j.put("lp", lookupPeriod);
            j.put("wbo", wifiBandOrder);
            // deviceSuid is put as it stands; org.json removes the key when the value is null, so
            // a null here leaves "dsuid" out.
            j.put("dsuid", deviceSuid);

            // An empty or null appName is written as "-1", so a record read with no "n" key comes
            // back out with "n":"-1" rather than an empty string.
            j.put("n", !StringUtils.isNullOrEmpty(appName) ? appName : "-1");
            j.put("mcn", mobileCarrierNumber);

        } catch (JSONException e) {
            // On a JSONException the error is logged and the keys put so far are returned instead
            // of an exception.
            Logger2.error(TAG, "JSONException: " + e.getMessage());
        }
        return j;
    }

    public static class DeviceRecordBuilder extends RecordBuilder {
        public String osName;
        public String osVersion;
        public String installId;
        public String packageName;
        public String packageVersion;
        public String language;
        public String platformId;
        public String platformVersion;
        public String appName;
        public String manufacturer;
        public String mediationLayer;
        public String sdkVersion;
        public String appId;
        public String parentPackageId = "-1";
        public String parentPackageVersion;
        public String parentPackageName;
        public String parentPackageType;
        public long mobileCarrierNumber = -1;
        public int lookupPeriod = 0;
        public int wifiBandOrder = 0;
        public String deviceSuid = "-1";

        /**
         * Parses mcn as a long. Null or empty input and unparsable text such as "31a" both leave
         * the current value, normally -1, and only the parse failure is logged. Returns this for
         * chaining.
         */
        public DeviceRecordBuilder addMobileCarrierNumber(String mcn) {
            if (!StringUtils.isNullOrEmpty(mcn)) {
                try {
                    mobileCarrierNumber = Long.parseLong(mcn);
                } catch (NumberFormatException e) {
                    Logger2.error(TAG, "incorrect mcn: ", mcn);
                }
            }
            return this;
        }

        public DeviceRecord build() {
            return new DeviceRecord(this);
        }
    }
}
