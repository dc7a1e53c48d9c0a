/*
 * Reads network rules and session-timeout settings from CMPolicy Policy elements. Start tags
 * record the Condition operator, the Method name and the Parameter name in fields, and later end
 * tags use them: a Network.Name under an InList condition creates a NetworkRule stored by name and
 * made current, Methods and Parameters then go to that rule, and with no current rule they go into
 * the WifiSessionLimiter obtained in the constructor. Because the rule is only set when
 * Network.Name closes, a Policy's Criteria must come before its ActionList for its actions to
 * attach to that rule.
 */
package app.config;

import android.content.Context;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import connection.policy.WifiSessionLimiter;

/**
 * Parser for the WifiSessionLimiter related data and network rules in CmPolicy.xml.
 */
public class CmPolicyParser2 extends XmlConfigParser {

    public static final PolicyFileName cmPolicyTag = new PolicyFileName("CMPolicy", "XML");
    public final String[] eventPath = {"CMPolicy", "Policy", "Event"};
    public final String[] conditionPath = {"CMPolicy", "Policy", "Criteria", "Condition"};
    public final String[] networkNamePath = {"CMPolicy", "Policy", "Criteria", "Condition", "Network.Name"};
    public final String[] methodPath = {"CMPolicy", "Policy", "ActionList", "Method"};
    public final String[] parameterPath = {"CMPolicy", "Policy", "ActionList", "Method", "Parameter"};
    private final String[] policyPath = {"CMPolicy", "Policy"};

    /**
     * These three hold the most recent attribute values and are not cleared between elements, so a
     * Parameter is judged by the last Method start tag seen before it.
     */
    public String operator = "";
    public String methodName = "";
    public String parameterName = "";

    /**
     * The InList network rule of the current Policy, if any. It is cleared when that Policy ends,
     * so Methods and Parameters of a later Policy without a rule apply to the session limiter.
     */
    public NetworkRule currentRule;
    /**
     * Set to true by either warning method and never set back to false during a parse.
     */
    public boolean warnEnabled = false;

    /** Attribute indicating whether to warn user before session timeout. */
    public boolean warnSessionTimeout;

    public String sessionTimeout;
    public String warnBefore;
    public String userMessage;

    /**
     * Keyed by network name; a later InList rule for the same name replaces the earlier one.
     */
    public HashMap<String, NetworkRule> rulesByNetwork = new HashMap<String, NetworkRule>();


    public class NetworkRule
    {
        public String networkName;
        public boolean doNotShow = false;

        public NetworkRule(final String name) {
            this.networkName = name;
        }

        public void setShowAsDisabled(final boolean b) {
        }

        public void setDisableOthers(final boolean b) {
        }

        public void setDisableAutoConnect(final boolean b) {
        }

        public void setAnnotation(final String parameterValue) {
        }

        public void setSortToTop(final boolean b) {
        }

        public void setRenamedNetwork(final String parameterValue) {
        }

    }

    public WifiSessionLimiter settings;

    @SuppressWarnings("javadocs")
    public CmPolicyParser2(final Context context) {
        super();
        // Parsing writes settings into the instance obtained here as the matching elements are
        // read.
        settings = WifiSessionLimiter.getInstance(context);
    }

    @Override
    public boolean processXml(final XmlPullParser xpp) throws XmlPullParserException {
        int event;

        event = xpp.getEventType();
        switch (event) {
        case XmlPullParser.START_DOCUMENT:
            break;
        case XmlPullParser.START_TAG:
            if (isCurrentPath(conditionPath)) {
                operator = xpp.getAttributeValue(null, "Operator");
            }
            else if (isCurrentPath(methodPath)) {
                methodName = xpp.getAttributeValue(null, "Name");

                // With a current rule, these display methods apply to it; DoNotShow sets the field
                // directly while the others go through setters.
                if (currentRule != null) {
                                         if (methodName.equals("SortToTop")) {
                                             currentRule.setSortToTop(true);
                                         }
                                         else if (methodName.equals("DoNotShow")) {
                                             currentRule.doNotShow = true;
                                         }
                                         else if (methodName.equals("DisableAutoConnect")) {
                                             currentRule.setDisableAutoConnect(true);
                                         }
                                         else if (methodName.equals("ShowAsDisabled")) {
                                             currentRule.setShowAsDisabled(true);
                                         }
                                         else if (methodName.equals("DisableAllOtherConnections")) {
                                             currentRule.setDisableOthers(true);
                                         }
                }
                // Both warning methods enable the limiter and differ only in the flag passed to
                // setWarntimeout: true for WarnSessionTimeout, false for
                // WarnDisconnectSessionTimeout. They apply whether or not a rule is current.
                if (methodName.equals("WarnSessionTimeout")) {
                    warnEnabled = true;
                    warnSessionTimeout = true;
                    settings.enabled = warnEnabled;
                    settings.setWarntimeout(warnSessionTimeout);
                }
                if (methodName.equals("WarnDisconnectSessionTimeout")) {
                    warnEnabled = true;
                    warnSessionTimeout = false;
                    settings.enabled = warnEnabled;
                    settings.setWarntimeout(warnSessionTimeout);
                }
            }
            else if (isCurrentPath(parameterPath)) {
                parameterName = xpp.getAttributeValue(null, "Name");
            }

            break;

        case XmlPullParser.TEXT:
            break;
        case XmlPullParser.END_TAG:
            if (isCurrentPath(eventPath)) {
                String ev = currentText;

            } else if (isCurrentPath(policyPath)) {
                currentRule = null;
            } else if (isCurrentPath(networkNamePath)) {

                // Conditions with any other operator create no rule. For Operator="InList" and
                // Network.Name text Guest, a rule named Guest is stored and becomes current.
                if (operator.equals("InList")) {
                    currentRule = new NetworkRule(currentText);

                    rulesByNetwork.put(currentRule.networkName, currentRule);

                   }
            }
            else if (isCurrentPath(parameterPath)) {
                String parameterValue = currentText;

                // With a rule, only the Rename/NetworkName and Annotate/Annotation method and
                // parameter pairs are used; any other parameter of that Policy is dropped.
                if (currentRule != null) {
                    //assume all parameters are for new network rule
                    if (methodName.equals("Rename") && parameterName.equals("NetworkName")) {
                        currentRule.setRenamedNetwork(parameterValue);
                    }
                    else if (methodName.equals("Annotate") && parameterName.equals("Annotation")) {
                        currentRule.setAnnotation(parameterValue);
                    }
                }
                else {
                    // Without a rule, only the parameter name is checked, not the method: a
                    // Parameter Name="SessionTimeout" with text 30 puts the string 30 into
                    // timeoutConfig under any Method.
                    if (parameterName.equals("SessionTimeout")) {
                        sessionTimeout = parameterValue;
                        settings.timeoutConfig = sessionTimeout;
                    }
                    if (parameterName.equals("WarnBefore")) {
                        warnBefore = parameterValue;
                        settings.alertConfig = warnBefore;
                    }
                    if (parameterName.equals("UserMessage")) {
                        userMessage = parameterValue;
                        settings.setWarningMessageId(userMessage);
                    }
                }
            }
            break;
        default:
            break;
        }

        return true;
    }

}
