/*
 * Parses the PreAuthV2 file, matching most elements by name wherever they occur. It builds a
 * PreAuthToken from the root attributes, a map of conditions keyed by id, and a map of network
 * rules keyed by name. Each network rule holds ActionRule children, and each action's Execute and
 * PassCriteria values go to the most recently started Action. getVersion parses the file from one
 * config location just to turn the token into a query fragment.
 */
package app.config;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import app.device.state.Logger2;
import app.device.state.PreAuthToken;
import app.device.state.StringUtils;
import app.model2.ActionRule;
import app.model2.ConditionRule;
import app.model2.NetworkRule;
import app.util.AppHelpers;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses the xml from the PreAuthV2 xml file
 *
 */
public class PreAuthParser extends XmlConfigParser {
    public static final PolicyFileName preAuthFile = new PolicyFileName("PreAuthV2", "XML");

    /**
     * Path of the PassCriteria element, the only element that is matched by its full path.
     */
    public String[] passCriteriaPath;

    public PreAuthToken preAuth;

    public ConditionRule condition;

    public HashMap<String, ConditionRule> conditions;

    public HashMap<String, NetworkRule> networkRules;

    public ActionRule action;

    public NetworkRule network;

    public PreAuthParser() {
        String[] conditionPath = {"PreAuth", "Conditions", "Condition"};
        passCriteriaPath = new String[] {"PreAuth", "Network", "Actions", "Action", "PassCriteria"};
        preAuth = null;
        condition = null;
        conditions = new HashMap<String, ConditionRule>();
        networkRules = new HashMap<String, NetworkRule>();
        action = null;
        network = null;
    }

    /**
     * Returns "&preauth=" followed by the token string, or "" when the file is missing, unreadable
     * or has no complete token.
     */
    public static String getVersion(Context context, Config.ConfigFileLocation loc) {

        PreAuthParser parser = new PreAuthParser();

        File configFile = Config.getInstance(context).findConfigFile(
                new Config.ConfigFileLocation[] { loc }, preAuthFile);
        FileInputStream fis = null;

        try {
            // The do/while(false) block serves only so that break can skip the parse, while the
            // finally block still closes the stream.
            do {

                if (configFile == null) {
                    break;
                }
                try {
                    fis = new FileInputStream(configFile);
                    parser.readXML(fis);
                } catch (Exception e) {
                    Logger2.error("OM.PreAuthXml", "Could not find file... to load version");
                    break;
                }
            } while (false);
        } finally {
            Config.close(fis);
        }
        // preAuth stays null when parsing fails or when any required root attribute is missing.
        String version = parser.preAuth != null ? parser.preAuth.getString() : "";
        return StringUtils.isNullOrEmpty(version) ? "" : AppHelpers.concatStrings("&preauth=", version);
    }

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        String name = parser.getName();
        switch (parser.getEventType()) {
        case XmlPullParser.START_TAG:
            if (name.equals("PreAuth")) {
                String id = parser.getAttributeValue(null, "id");
                String delimiter = parser.getAttributeValue(null, "delimiter");
                String version = parser.getAttributeValue(null, "version");
                // The token is created only when id, delimiter and version are all non-empty.
                if(!StringUtils.isNullOrEmpty(id) && !StringUtils.isNullOrEmpty(delimiter) && !StringUtils.isNullOrEmpty(version)){
                    preAuth = new PreAuthToken(id, delimiter, version);
                }
            }
            else if (name.equals("Condition")) {
                condition = new ConditionRule();
                // Missing attributes become empty strings, so a Condition without an id is stored
                // under the empty key.
                condition.id = StringUtils.null2Empty(parser.getAttributeValue("", "id"));
                condition.state = StringUtils.null2Empty(parser.getAttributeValue("", "state"));
                // The type attribute is stored in the event field.
                condition.event = StringUtils.null2Empty(parser.getAttributeValue("", "type"));
                condition.value = StringUtils.null2Empty(parser.getAttributeValue("", "value"));
                condition.path = StringUtils.null2Empty(parser.getAttributeValue("", "path"));
                // A later Condition with the same id replaces the earlier one.
                conditions.put(condition.id, condition);
            } else if (name.equals("Network")) {
                network = new NetworkRule();
                network.name = StringUtils.null2Empty(parser.getAttributeValue("", "name"));
                network.matchType = StringUtils.null2Empty(parser.getAttributeValue("", "matchType"));
                String followHTMLRedirect = StringUtils.null2Empty(parser.getAttributeValue("", "followHTMLRedirect"));
                // true only for "Yes", in any letter case; a missing or other value gives false.
                network.followRedirect = !StringUtils.isNullOrEmpty(followHTMLRedirect) ? followHTMLRedirect.equalsIgnoreCase("Yes") : false;
                network.userAgent = StringUtils.null2Empty(parser.getAttributeValue("", "userAgent"));
            } else if (name.equals("Action")) {
                action = new ActionRule();
                // A Network enters networkRules only when it has at least one Action, and it is
                // put again under the same name for each Action. A later Network with the same
                // name replaces it.
                network.children.add(action);
                networkRules.put(network.name, network);
            } else if (name.compareTo("Execute") == 0) {
                // Fills the child of the latest Action.
                action.child.command = StringUtils.null2Empty(parser.getAttributeValue("", "command"));
                action.child.value = StringUtils.null2Empty(parser.getAttributeValue("", "value"));
                action.child.nextCommand = StringUtils.null2Empty(parser.getAttributeValue("", "nextCommand"));
            }
            break;
        case XmlPullParser.END_TAG:
            // On the PassCriteria end tag the element's text is complete; it is assigned to the
            // latest Action.
            if(isCurrentPath(passCriteriaPath) ) {
                action.passCriteria = StringUtils.null2Empty(currentText);
            }
        // END_TAG falls through into this case, which only breaks.
        case XmlPullParser.TEXT:
            break;
        default:
            break;
        }
        return true;
    }

}
