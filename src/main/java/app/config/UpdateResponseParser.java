package app.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.demeter.RecordUtils;
import app.device.state.Logger2;
import app.device.state.StringUtils;

/**
 * Parser for the UpdateResponse XML, which lists the resources of a job.
 */

public class UpdateResponseParser extends XmlConfigParser {
    /**
     * Resources listed in this UpdateResponse.
     */
    public ArrayList<DownloadableResource> jobResources = new ArrayList<DownloadableResource>();

    public boolean valid;

    public String resourceName;
    public boolean compressed;
    public static final String[] RESOURCE_PATH = new String[] {"UpdateResponse", "Job", "Resource"};
    public static final String[] resourceUrlPath = new String[] {"UpdateResponse", "Job", "Resource", "URL"};

    /**
     * True when any resource's label is exactly "Profile", case-sensitive. False for an empty
     * list.
     */
    public boolean hasProfile()
    {
        boolean rc = false;
        for (DownloadableResource dr : jobResources) {
            if (dr.label.equals("Profile")) {
                rc = true;
                break;
            }
        }

        return rc;
    }
    /**
     * Element handler for this XML file.  We only care about the URL in the current resource.
     */
    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(RESOURCE_PATH)) {
                    resourceName = parser.getAttributeValue(null, "Name");
                    // The comparison ignores case. Any value other than "true" means uncompressed.
                    compressed = "true".equalsIgnoreCase(parser.getAttributeValue(null, "Compressed"));
                }
                break;
            case XmlPullParser.END_TAG:
                // One resource is added per URL element, paired with the Name and Compressed of
                // the enclosing Resource. Several URLs in one Resource give several entries.
                if (isCurrentPath(resourceUrlPath)) {
                    jobResources.add(new DownloadableResource(resourceName, compressed, currentText));
                }
                break;
        }
        return true;
    }

    /**
     * Constructor for the UpdateResponse description.
     *
     * @param resourceUrl the source to load the job data from, if not empty
     * @param currentJobData the job data used when no source is given
     */
    public UpdateResponseParser(String resourceUrl, String currentJobData) {
        try {
            if (!StringUtils.isNullOrEmpty(resourceUrl)) {
                currentJobData = RecordUtils.httpGet(resourceUrl);
            }
            if (currentJobData != null) {
                InputStream istr = new ByteArrayInputStream(currentJobData.getBytes("UTF-8"));
                readXML(istr);
                valid = true;
            }
        } catch (Exception ex) {
            Logger2.error("OM.UpdateResponseXml", ex.getMessage());
        } finally {
            closeStream(null);
        }
    }

    /**
     * Closes the input stream. If for some reason the stream cannot be closed,
     * exception will be logged.
     *
     * @param istr InputStream that needs to be closed.
     */
    public final void closeStream(InputStream istr) {
        try {
            if (null != istr) {
                istr.close();
            }
        } catch (IOException ioe) {
            Logger2.error("OM.UpdateResponseXml", "IOException: ", ioe.getMessage());
        }
    }
}
