package app.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.device.state.Logger2;
import app.device.state.StringUtils;

/**
 * Base for classes that read XML configuration data.
 */
public abstract class XmlConfigParser
{
    public String currentText;
    /**
     * Stack of open element names: pushed on start tags and popped on end tags. It is not cleared
     * when a read begins.
     */
    public ArrayList<String> currentPath = new ArrayList<String>();

    /**
     * Processes the current node
     * @return false to stop reading
     */
    public abstract boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException ;

    /**
     * This method reads data from a config file and stores it into memory.
     *
     * @param  inputStream  the input stream  
     * @exception IOException on I/O error
     * @exception XmlPullParserException on Parser error
     */

    public void readXML(InputStream inputStream) throws IOException, XmlPullParserException
    {
        try
        {
            int eventType;
            XmlPullParser parser;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            parser = factory.newPullParser();

            // A null encoding lets the parser detect it from the document.
            parser.setInput(inputStream, null);

            while (parser.getEventType() != XmlPullParser.END_DOCUMENT)
            {

                eventType = parser.getEventType();

                if (eventType == XmlPullParser.START_TAG)
                {
                    // Reset for each element so that an empty element reports empty text.
                    currentText = "";
                    currentPath.add(parser.getName());

                }
                else if (eventType == XmlPullParser.TEXT)
                {
                    currentText = parser.getText();

                    // Only a lone newline is blanked; other whitespace, such as indentation, is
                    // kept.
                    if (currentText.equals("\n"))
                    {
                        currentText = "";
                    }
                }

                // The push happens before this call and the pop after it. That way handlers see a
                // path that includes the current element on both its start and end events.
                if (!processXml(parser))
                {
                    break;
                }

                if (parser.getEventType() == XmlPullParser.END_TAG)
                {
                    currentPath.remove(currentPath.size() - 1);  
                }

                parser.next();
            }
        }
        catch (Exception e)
        {         
                 Logger2.error("OM.XmlConfig","Exception in reading XML data from file.");
                 Logger2.error("OM.XmlConfig",e.getLocalizedMessage());
            // The catch-all still compiles because a precise rethrow limits the checked types to
            // the declared ones.
            throw e;
        }
    }

    /**
     * Matches only when the open path has exactly this many elements, and a null entry matches any
     * name. Example: {CMPolicy, null} matches CMPolicy/Any but not CMPolicy/Any/Child.
     */
    public boolean isCurrentPath(String path[])
    {
        // Test length
        if (path.length != currentPath.size())
        {
            return false;
        }

        // Test path items in reverse order, so we can use null as a wildcard
        for (int i = path.length - 1; i >= 0; --i)
        {
            if (path[i] != null && !currentPath.get(i).equals(path[i]))
            {
                       return false;
            }
        }

        return true;
    }

    /*
     * Get the boolean associated with this tag
     */
    public boolean getBoolean()
    {
        // Case-insensitive: yes and Yes both give true, and any other text gives false.
        return currentText.toUpperCase().equals("YES");
    }
    
    /*
     * Whether the tag's UseDefault attribute is set to yes
     */
      public boolean useDefaultResourceValue(XmlPullParser parser) 
       {
            String useDefault = parser.getAttributeValue(null, "UseDefault");

            // A missing or empty UseDefault attribute counts as false.
            if (!StringUtils.isNullOrEmpty(useDefault))
               {
                     return useDefault.toUpperCase().equals("YES");
               }

           return false;
       }
      
}
