package app.config;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.device.state.Logger2;

/**
 * Loads the vicinity distance from the global policy file in the app profile location. initialize
 * creates a new parser on each call. If no file is found, or reading it fails, policy keeps its
 * default distance of -1.
 */
public class NonPortalCurationLoader {
    public static final PolicyFileName policyFile = new PolicyFileName("GlobalCMPolicy", "XML");
    public VicinityDistanceParser policy;

    public Context context;

    public NonPortalCurationLoader(Context ctx) {
        this.context = ctx;
    }

    public void initialize() {
        policy = new VicinityDistanceParser();
        File configFile = Config.getInstance(context).findConfigFile(
                new Config.ConfigFileLocation[] { Config.ConfigFileLocation.AppProfile }, policyFile);
        // With no file, nothing is parsed and the new parser keeps its defaults.
        if (configFile != null && configFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(configFile);
                policy.readXML(fis);
            } catch (Exception e) {
                Logger2.error("SMC.NonPortalCurationPolicy", "Exception:", e.getMessage());
            } finally {
                closeStream(fis);
            }
        }
    }

    private void closeStream(FileInputStream fin) {
        if (fin != null) {
            try {
                fin.close();
            } catch (IOException e) {
                Logger2.error("SMC.NonPortalCurationPolicy", "IOException:", e.getMessage());
            }
        }
    }
 
}
