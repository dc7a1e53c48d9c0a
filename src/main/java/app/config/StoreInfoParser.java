/*
 * Reads the id, delimiter and version attributes of the root CMPolicy element and passes them to a
 * listener with the store name given at construction.
 */
package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *  Parse Global Policy XML tag for store information specifically id,version and delimiter.
 *
 */
public class StoreInfoParser extends XmlConfigParser
{
    /**
     * Listener interface to receive event from parser
     */
    public static interface StoreInfoListener {
        void addStoreInfo(String storeName, String id, String delimiter, String version);
    }

    public StoreInfoListener storeListener = null;
    public String storeName = null;

    public final String[] storePath = {"CMPolicy"};

    /**
     * storeName is passed back unchanged with each call, so one listener can tell apart several
     * parsed stores.
     */
    public StoreInfoParser(StoreInfoListener listener, String storeName) {
        this.storeName = storeName;
        this.storeListener = listener;
    }

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException {

        // Only the CMPolicy start tag is used, so the listener is called once per root element
        // seen.
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            if (this.isCurrentPath(storePath)) {
                String id = parser.getAttributeValue(null, "id");
                String delimiter = parser.getAttributeValue(null, "delimiter");
                String version = parser.getAttributeValue(null, "version");
                // An attribute that is missing arrives as null.
                storeListener.addStoreInfo(storeName, id, delimiter, version);
            }
        }
        return true;
    }
}
