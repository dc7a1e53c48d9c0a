/*
 * Reads the features JSON from a stream with Gson. It takes the activation domain under
 * activationMethods.mid, the enabled flags of the hsf, spd and usg features, and the enabled flag
 * and action of rogueHotspotDetect. Values go into locals that start at defaults, and a non-null
 * stream is closed whether or not parsing succeeds.
 */
package app.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.device.state.Logger2;
import app.device.state.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the configurable features of the product from the features JSON file.
 */

public class FeaturesConfigParser {

    public static final PolicyFileName FEATURES_PATH = new PolicyFileName("features", "json");

    public String logTag = "OM.FeaturesConfig";

    /*
     * Closes the input stream. If for some reason cannot close the stream,
     * exception will be logged.
     */
    public final void closeStream(InputStream istr) {
        // A null stream is skipped, and a failure to close is logged rather than thrown.
        try {
            if (null != istr) {
                istr.close();
            }
        } catch (IOException ioe) {
            Logger2.error(logTag, "IOException: ", ioe.getMessage());
        }
    }

    /**
     * Parse the features configuration file.
     * @param istr Input Stream to read from.
     */
    public void parseFeatures(InputStream istr) {
        // These defaults remain for any absent key: an empty domain, every flag false and action
        // "n".
        String domain = "";
        boolean hsfEnabled = false;
        boolean spdEnabled = false;
        boolean usgEnabled = false;
        boolean rogueHotspotEnabled = false;
        String action = "n";
        JsonObject featuresObj;
        JsonObject activationObj;
        JsonObject midObj;
        JsonObject featureDetails;
        JsonObject hsfObj, spdObj, usgObj;

        if (istr != null) {
            try {
                JsonParser jsonParser = new JsonParser();
                // The stream is decoded as UTF-8.
                Reader reader = new InputStreamReader(istr, "UTF-8");
                JsonElement root = jsonParser.parse(reader);
                // A root that is not a JSON object throws ClassCastException here. Any value that
                // is not an object where one is read below, such as "features": [], throws too.
                // Both go to the catch, which logs and skips the remaining reads.
                featuresObj = (JsonObject) root;
                if (featuresObj != null && featuresObj.has("activationMethods")) {
                    activationObj = featuresObj.get("activationMethods").getAsJsonObject();
                    if (activationObj != null && activationObj.has("mid")) {
                        midObj = activationObj.get("mid").getAsJsonObject();
                        if (midObj != null && midObj.has("domain")) {
                            domain = midObj.get("domain").getAsString();
                            StringUtils.isNullOrEmpty(domain);
                        }
                    }
                }

                if (featuresObj != null && featuresObj.has("features")) {
                    featureDetails = featuresObj.get("features").getAsJsonObject();
                    if (featureDetails != null && featureDetails.has("hsf")) {
                        hsfObj = featureDetails.get("hsf").getAsJsonObject();
                        if (hsfObj != null && hsfObj.has("enabled")) {
                            hsfEnabled = hsfObj.get("enabled").getAsBoolean();
                        }
                    }
                    if (featureDetails != null && featureDetails.has("spd")) {
                        spdObj = featureDetails.get("spd").getAsJsonObject();
                        if (spdObj != null && spdObj.has("enabled")) {
                            spdEnabled = spdObj.get("enabled").getAsBoolean();
                        }
                    }

                    if (featureDetails != null && featureDetails.has("usg")) {
                        usgObj = featureDetails.get("usg").getAsJsonObject();
                        if (usgObj != null && usgObj.has("enabled")) {
                            usgEnabled = usgObj.get("enabled").getAsBoolean();
                        }
                    }
                }

                if (featuresObj != null && featuresObj.has("rogueHotspotDetect")) {
                    featureDetails = featuresObj.get("rogueHotspotDetect").getAsJsonObject();
                    if (featureDetails != null && featureDetails.has("enabled")) {
                        rogueHotspotEnabled = featureDetails.get("enabled").getAsBoolean();
                        // action is read only when enabled is present. A missing action makes get
                        // return null and the call throw, which ends in the catch below.
                        action = featureDetails.get("action").getAsString();
                    }
                }
            } catch (Exception je) {
                Logger2.error("Exception:", je.getMessage());
            } finally {
                // Runs on both success and failure; istr is known to be non-null here.
                closeStream(istr);
            }
        }
    }
}
