/*
 * Reads timeout policy XML and reports it to a listener as it goes. Each Timeout element gives a
 * type, a default timeout and its Retry values, and each Network inside it gives an SSID, a
 * timeout and its own retries. Networks are sent at their own end tags and the Timeout's defaults
 * at its end tag, so a listener sees every Network of a Timeout before that Timeout.
 */
package app.config;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import connection.policy.TimeoutParserListener;
import connection.policy.TimeoutPolicy;
import app.device.state.NumberParser;

/**
 * Parses the timeout policy XML to configure timeouts and retries.
 */

public class TimeoutPolicyParser extends XmlConfigParser {

    /**
     * Declares no methods. The listener is cast to TimeoutParserListener at each Network or
     * Timeout end tag, so it must implement that type.
     */
    public interface TimeoutListener { }

    public final String[] timeoutPath = new String[] {"CMPolicy", "TimeoutPolicy", "Timeout"};
    public final String[] retryPath = new String[] {"CMPolicy", "TimeoutPolicy", "Timeout", "RetryAttempts", "Retry"};
    public final String[] networkTimeoutPath = new String[] {"CMPolicy", "TimeoutPolicy", "Timeout", "Network"};
    public final String[] networkRetryPath = new String[] {"CMPolicy", "TimeoutPolicy", "Timeout", "Network", "RetryAttempts", "Retry"};

    public String ssid;
    public int defaultTimeout;
    public int networkTimeout;
    public ArrayList<Integer> defaultRetries = new ArrayList<Integer>();
    public ArrayList<Integer> networkRetries = new ArrayList<Integer>();
    public TimeoutPolicy.AuthType timeoutType;

    public TimeoutListener listener;

    /**
     * Constructor for the timeout policy parser.
     *
     * @param someListener the TimeoutParserListener that can be notified of new parsed data
     */
    public TimeoutPolicyParser(TimeoutListener someListener) {
        if (someListener != null) {
            listener = someListener;
        }
    }

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(timeoutPath)) {
                    String value = parser.getAttributeValue(null, "type");
                    // Reset for each Timeout. Matching ignores case, so "AM-I-ON" gives AM_I_ON,
                    // and a missing or unknown type gives NONE.
                    timeoutType = TimeoutPolicy.AuthType.NONE;
                    if (value != null) {
                        if (value.compareToIgnoreCase("am-i-on") == 0) {
                            timeoutType = TimeoutPolicy.AuthType.AM_I_ON;
                        } else if (value.compareToIgnoreCase("auth-post-cred") == 0) {
                            timeoutType = TimeoutPolicy.AuthType.AUTH_POST_CRED;
                        }
                    }
                    defaultTimeout = NumberParser.getInteger(parser.getAttributeValue(null, "default"));
                } else if (isCurrentPath(retryPath)) {
                    // Retry values are appended in document order.
                    defaultRetries.add(NumberParser.getInteger(parser.getAttributeValue(null, "timeout")));
                } else if (isCurrentPath(networkTimeoutPath)) {
                    ssid = parser.getAttributeValue(null, "ssid");
                    networkTimeout = NumberParser.getInteger(parser.getAttributeValue(null, "timeout"));
                } else if (isCurrentPath(networkRetryPath)) {
                    networkRetries.add(NumberParser.getInteger(parser.getAttributeValue(null, "timeout")));
                }
                break;
            case XmlPullParser.END_TAG:
                // A Network is reported at its own end tag with the enclosing Timeout's type.
                // networkRetries is replaced after each Network, so the list passed here holds
                // only that Network's retries.
                if (isCurrentPath(networkTimeoutPath)) {
                    ((TimeoutParserListener) listener).addNetworkTimeout(ssid, networkTimeout, timeoutType, networkRetries);
                    networkRetries = new ArrayList<Integer>();
                }
                // Example: a Timeout with two Networks produces two addNetworkTimeout calls, then
                // one addDefaultTimeout.
                if (isCurrentPath(timeoutPath)) {
                    ((TimeoutParserListener) listener).addDefaultTimeout(defaultTimeout, timeoutType, defaultRetries);

                    // New lists are created rather than cleared, so lists already passed to the
                    // listener stay unchanged by the next Timeout.
                    ssid = "";
                    defaultTimeout = 0;
                    networkTimeout = 0;
                    defaultRetries = new ArrayList<Integer>();
                    networkRetries = new ArrayList<Integer>();
                }
                break;
        }
        return true;
    }
}
