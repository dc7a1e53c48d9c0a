/*
 * Collects SslError elements from an XML policy into a map keyed by SSID, one entry per SSID. For
 * each parser event, processXml acts only on START_TAG events named SslError and always returns
 * true.
 */
package connection.policy;

import app.config.PolicyFileName;
import app.config.XmlConfigParser;
import app.device.state.StringUtils;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SslErrorPolicyParser extends XmlConfigParser
{
    public static final PolicyFileName configFile =
         new PolicyFileName ("CustomCMPolicy", "XML");

    public HashMap<String, SslErrorEntry> sslErrors = new HashMap<String, SslErrorEntry>();
    
    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        String name = parser.getName();
        int eventType = parser.getEventType();
        if (eventType == XmlPullParser.START_TAG)
        {
            if (name.equals ("SslError"))
            {
                String error = StringUtils.null2Empty(parser.getAttributeValue("", "error"));
                String ignore = StringUtils.null2Empty(parser.getAttributeValue("", "ignore"));
                String ssid = StringUtils.null2Empty(parser.getAttributeValue("", "ssid"));
                SslErrorEntry info = new SslErrorEntry(ssid, error, ignore);
                // A later element with the same ssid replaces the earlier entry.
                sslErrors.put (ssid, info);
            }
        }
        return true;
    }
    
    /**
     * Keeps the error and ignore values; the ssid argument is not stored, as it is already the map
     * key.
     */
    public class SslErrorEntry
    {
        public final String error;
        public final String ignore;
        
        public SslErrorEntry(String ssid, String error, String ignore)
        {
            this.error = error;
            this.ignore = ignore;
        }
    }
}
