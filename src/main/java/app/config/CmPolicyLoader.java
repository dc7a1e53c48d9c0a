/*
 * Holds a list of policy ids and a log upload policy parser for the global policy file.
 * closeStream closes an input stream and logs, rather than rethrows, any IOException from the
 * close.
 */
package app.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.device.state.Logger2;

/**
 * Holds the policy ids and the log upload policy parser for the Global CM
 * policy.
 */
public class CmPolicyLoader {

    public static final PolicyFileName defaultPolicyFile = new PolicyFileName("GlobalCMPolicy", "XML");
    public String tag = CmPolicyLoader.class.getName();
    public List<Integer> policyIds = new ArrayList<Integer>();
    public LogUploadPolicyParser policyParser;

    public CmPolicyLoader() {
        policyIds = new ArrayList<Integer>();
        policyParser = new LogUploadPolicyParser();
    }

    /**
     * A null stream is ignored, so callers can pass a stream that was never opened.
     */
    public final void closeStream(FileInputStream fin) {
        if (fin != null) {
            try {
                fin.close();
            } catch (IOException e) {
                Logger2.error(tag, "IOException:", e.getMessage());
            }
        }
    }

}
