/*
 * Captures the text of the responseCode element directly under the iSeelResponse root, checking
 * only end tags, when the base reader's currentText holds that element's text.
 */
package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Xml parser that reads the response code of an iSeelResponse document.
 */
public class ResponseCodeXmlHandler extends XmlConfigParser
{
    public final String[] responseCodePath = { "iSeelResponse", "responseCode" };

    /**
     * Stays empty when the document has no such element.
     */
    public String responseCode = "";

    public ResponseCodeXmlHandler() 
    {

    }
    
    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
    	switch (parser.getEventType())
        {
    		case XmlPullParser.END_TAG:
    		{
    			if(isCurrentPath(responseCodePath))
    			{
    				responseCode = currentText;
    			}
    			break;
    		}
        }
    	return true;
    }
}
