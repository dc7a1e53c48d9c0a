/*
 * Collects manufacturer exclusion rules from the ProbeConfig ExcludeModels section of a CMPolicy
 * XML file. A Manufacturer start tag creates currentManufacturer, and a Models start tag opens a
 * fresh pendingModels list that each Model start tag appends to. The Models end tag moves those
 * models into currentManufacturer. The Manufacturer end tag adds the finished rule to
 * manufacturers and clears currentManufacturer, so these elements must nest in that order.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device.state.StringUtils;
import connection.policy.GlobalPolicyLoader;

/**
 * Parses the excluded device models in CMPolicy.xml
 */
public class CmPolicyParser extends XmlConfigParser {

    //XML tags
    public final static String[] manufacturerPath = new String[]{"CMPolicy", "ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer"};
    /**
     * modelPath extends modelsPath, so a Model is matched only inside a Models element, after its
     * start tag has created pendingModels.
     */
    public final static String[] modelsPath = new String[]{"CMPolicy", "ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer", "Models"};
    public final static String[] modelPath = new String[]{"CMPolicy", "ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer", "Models", "Model"};

    //list of network rules with manufacturers that we should ignore
    public List<GlobalPolicyLoader.NetworkRule> manufacturers = new ArrayList<GlobalPolicyLoader.NetworkRule>();

    //Intermediate var to store manufacturers
    public GlobalPolicyLoader.NetworkRule currentManufacturer;
    /**
     * Non-null from a Models start tag until that Models end tag is handled with a manufacturer
     * open.
     */
    public List<GlobalPolicyLoader.NetworkRule.DeviceModel> pendingModels;

    @Override
    public boolean processXml(XmlPullParser parser)
            throws XmlPullParserException {

        switch (parser.getEventType()) {
        case XmlPullParser.START_TAG: {
            if (isCurrentPath(manufacturerPath)) {
                String name = parser.getAttributeValue(null, "name");
                // excludeAllModels becomes true only when the attribute equals true in any letter
                // case; a missing, empty or other value gives false.
                String excludeAll = parser.getAttributeValue(null, "excludeAll");
                boolean excludeAllModels = false;
                if (!StringUtils.isNullOrEmpty(excludeAll)) {
                    excludeAllModels = excludeAll.equalsIgnoreCase("true");
                }
                currentManufacturer = new GlobalPolicyLoader.NetworkRule(name, excludeAllModels);
            } else if (isCurrentPath(modelsPath)) {
                //start of a list of models to exclude
                pendingModels = new ArrayList<GlobalPolicyLoader.NetworkRule.DeviceModel>();
            } else if (isCurrentPath(modelPath)) {
                //add a new model to the list
                GlobalPolicyLoader.NetworkRule.DeviceModel model = new GlobalPolicyLoader.NetworkRule.DeviceModel();
                model.name = parser.getAttributeValue(null, "name");

                // Version bounds are optional; when present they must be decimal integers, since
                // Integer.valueOf throws NumberFormatException on other text and processXml does
                // not catch it. Example: minOSVersion 21 sets minSdkVersion to 21.
                String minOSVersion = parser.getAttributeValue(null, "minOSVersion");
                if (!StringUtils.isNullOrEmpty(minOSVersion))
                    model.minSdkVersion = Integer.valueOf(minOSVersion);
                String maxOSVersion = parser.getAttributeValue(null, "maxOSVersion");
                if (!StringUtils.isNullOrEmpty(maxOSVersion))
                    model.maxSdkVersion = Integer.valueOf(maxOSVersion);
                pendingModels.add(model);
            }
        } break;
        case XmlPullParser.END_TAG: {
            if (isCurrentPath(manufacturerPath)) {
                //record that we should add this manufacture to our list
                if (currentManufacturer != null) {
                    manufacturers.add(currentManufacturer);
                    currentManufacturer = null;
                }
            } else if (isCurrentPath(modelsPath)) {
                //record all of the models we saw while looking at this element
                if (currentManufacturer != null) {
                    // Models are appended, so a manufacturer with two Models blocks keeps both
                    // sets.
                    currentManufacturer.models.addAll(pendingModels);
                    pendingModels = null;
                }
            }
        } break;
        }

        return true;
    } //processXml

    /**
     * Prints the collected rules through the list's own toString.
     */
    @Override
    public String toString() {
        return manufacturers.toString();
    }
}
